/*
 * Drives the scan screen with built-in hardware scanners selected and checks that scans they
 * broadcast end up in the page's scan-result JavaScript. scanScreen stores the prefix, suffix and
 * scan-device preference, registers the vendor scan package, creates the services, builds the
 * activity, completes the page load and asks the page for a barcode. The tests then inject
 * broadcasts with send and read the newest evaluated script with page. broadcasts filters
 * everything the application has broadcast so far by action, so tests can check what the app
 * itself sent out.
 */
package com.milerio.android.bluescanner.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import app.common.AppUtils;
import app.config.AppConfig;
import app.scan.dialog.EditFormFragment;
import app.scanner.settings.BluescannerPreferences;
import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.historyservice.service.HistoryService;
import com.milerio.android.bluescanner.scanview.ScanViewActivity;
import com.milerio.stdio.android.service.StdIOLocalService;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import run.AppTestRunner;
import run.BoundServices;
import scan.manager.ScanManager;
import scan.manager.ScanResult;

/** Scans from the device's built-in scanners reach the scan screen's page. */
@RunWith(AppTestRunner.class)
public class HardwareScannersTest {

  /**
   * scanScreen sets both fields and page reads web, so every test calls scanScreen before anything
   * else.
   */
  EditFormFragment form;
  WebView web;

  /** The scan screen with the given scan device 1, its page asking for a barcode. */
  void scanScreen(String scanDevice1) {
    // The "<" and ">" prefix and suffix wrap each code, so a scan of 4711 reaches the page as
    // "<4711>", which is what the assertions match. commit writes synchronously, so the values are
    // stored before the activity starts.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString(BluescannerPreferences.PREFIX_KEY, "<").putString(BluescannerPreferences.SUFFIX_KEY, ">")
        .putString(BluescannerPreferences.SCAN_DEVICE_1_KEY, scanDevice1).commit();
    // The vendor's scan service is installed.
    PackageInfo vendor = new PackageInfo();
    // Only a package name is registered with the shadow package manager; no component of that
    // package is added.
    vendor.packageName = "com.unitech.scanservice";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(vendor);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    // The services are created before the activity is built, so they already exist while its setup
    // runs.
    BoundServices.create(HistoryService.class, StdIOLocalService.class);
    ScanViewActivity activity = Robolectric.buildActivity(ScanViewActivity.class, new Intent(RuntimeEnvironment.getApplication(),
        ScanViewActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)).setup().get();
    // Runs the tasks posted during activity setup before the fragment and the WebView are read
    // from the activity.
    ShadowLooper.idleMainLooper();
    form = (EditFormFragment) activity.editFragment;
    web = activity.findViewById(R.id.fragment_scan_view__edit_wvForm);
    // Robolectric's WebView does not load pages, so the page-finished callback is fired by hand
    // with the last loaded URL.
    shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    // Requests a scan into the field named barcode, as the page's script would; the idle that
    // follows lets the chosen scan device send its start requests.
    form.jsBridge.scanBarcode("barcode", "");
    ShadowLooper.idleMainLooper();
  }

  /**
   * The broadcast is delivered on the main looper, so idling it runs the receivers before the
   * caller reads the page.
   */
  static void send(Intent intent) {
    RuntimeEnvironment.getApplication().sendBroadcast(intent);
    ShadowLooper.idleMainLooper();
  }

  /**
   * Only the newest script is returned, so an ignored broadcast leaves the previous scan's script
   * in place.
   */
  String page() {
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  /**
   * The broadcast history also holds the intents the test sent through send; matching on action
   * keeps counts exact, e.g. exactly one start request after scanScreen.
   */
  static List<Intent> broadcasts(String action) {
    List<Intent> found = new ArrayList<>();
    for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      if (action.equals(intent.getAction())) found.add(intent);
    }
    return found;
  }

  @Test
  public void unitechScanReachesThePage() {
    scanScreen("HW_UNITECH_PA700");
    assertEquals(1, broadcasts("unitech.scanservice.start").size());
    // get(0) needs at least one scan-key broadcast, and the extra defaults to false, so a missing
    // "scan" extra fails the check.
    assertTrue(broadcasts("unitech.scanservice.software_scankey").get(0).getBooleanExtra("scan", false));
    // The scan service answers with the barcode.
    send(new Intent("unitech.scanservice.data").putExtra("text", "4711"));
    assertTrue(page(), page().startsWith("javascript:_milerio_OnScanResult(\"barcode\", \"<4711>\""));
    // The scan service's runtime receiver reports the source that asked for the scan.
    List<AppConfig.InputSource> sources = new ArrayList<>();
    // Every scan the app receives is broadcast again with its ScanResult; collecting the input
    // source from all of them passes whatever order they were sent in.
    for (Intent result : broadcasts(AppUtils.getQualifiedEnumName(ScanManager.ScanAction.DATA_RECEIVED))) {
      sources.add(((ScanResult) result.getParcelableExtra(ScanManager.SCAN_DATA_EXTRA)).inputType);
    }
    assertTrue(sources.toString(), sources.contains(AppConfig.InputSource.ScanDevice1));
  }

  /**
   * Setting the package limits delivery to this application's own receivers.
   */
  static Intent dataWedge() {
    return new Intent("com.milerio.android.bluescanner.full.DATAWEDGE").setPackage(RuntimeEnvironment.getApplication().getPackageName());
  }

  @Test
  public void dataWedgeScansReachThePage() {
    scanScreen("INTERNAL");
    // Two codes in a row show that the receiver still delivers after its first broadcast.
    for (String code : new String[] {"AAA", "BBB"}) {
      send(dataWedge().putExtra("com.symbol.datawedge.data_string", code).putExtra("com.symbol.datawedge.label_type", "LABEL-TYPE-EAN13"));
      assertTrue(page(), page().startsWith("javascript:_milerio_OnScanResult(\"barcode\", \"<" + code + ">\""));
    }
    // A broadcast without data is ignored.
    send(dataWedge().putExtra("com.symbol.datawedge.label_type", "LABEL-TYPE-EAN13"));
    // The broadcast without data changed nothing, so the newest script is still the one for BBB.
    assertTrue(page(), page().startsWith("javascript:_milerio_OnScanResult(\"barcode\", \"<BBB>\""));
  }
}
