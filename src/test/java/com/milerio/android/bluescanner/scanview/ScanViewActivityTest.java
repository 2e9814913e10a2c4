/*
 * Exercises the scan screen end to end under Robolectric. Before each test, startScreen stores "<"
 * and ">" as prefix and suffix, grants permissions, creates the services, builds the activity and
 * fires the page-load callback by hand. Each test then drives the form through its JavaScript
 * bridge or the activity and checks the visible effect: a started activity, a dialog, a stored
 * record, the message view, or the newest script evaluated in the WebView. Inputs covered are the
 * camera capture screen, manual entry and gallery pictures; outputs are the history database, the
 * locked settings screen and error feedback. The main looper is idled after each step so posted
 * work has run before the assertions.
 */
package com.milerio.android.bluescanner.scanview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import app.config.AppConfig;
import app.history.store.RecordManager;
import app.scan.dialog.EditFormFragment;
import app.scanner.settings.BluescannerPreferences;
import barcode.BarcodeType;
import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.historyservice.service.HistoryService;
import com.milerio.android.zxing.activity.CaptureActivityV2;
import com.milerio.stdio.android.service.StdIOLocalService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import run.AppTestRunner;
import run.BoundServices;

@RunWith(AppTestRunner.class)
public class ScanViewActivityTest {

  /**
   * Set again by startScreen before every test: the built activity, its edit fragment and the
   * form's WebView.
   */
  ScanViewActivity activity;
  EditFormFragment form;
  WebView web;

  @Before
  public void startScreen() {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString(BluescannerPreferences.PREFIX_KEY, "<").putString(BluescannerPreferences.SUFFIX_KEY, ">").commit();
    // The user has granted the permissions that the form's fields need.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    // Created before the activity is built, so they already exist while its setup runs.
    BoundServices.create(HistoryService.class, StdIOLocalService.class);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanViewActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    activity = Robolectric.buildActivity(ScanViewActivity.class, intent).setup().get();
    ShadowLooper.idleMainLooper();
    form = (EditFormFragment) activity.editFragment;
    web = activity.findViewById(R.id.fragment_scan_view__edit_wvForm);
    // The WebView reports the loaded page.
    shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void showsTheDefaultForm() {
    // With only the prefix and suffix stored, this bundled asset is the form that loads, and the
    // hand-fired page-finished callback leaves the load hook as the last script.
    assertEquals("file:///android_asset/webform_external/forms/form_bc_qty.html", shadowOf(web).getLastLoadedUrl());
    assertEquals("javascript:_milerio_OnLoad();", shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test
  public void cameraScansReachThePage() {
    // Two codes in a row check that every request starts its own capture activity;
    // getNextStartedActivityForResult consumes each start, so the second pass sees a new one.
    for (String code : new String[] {"4006381333931", "12345"}) {
      form.jsBridge.scanBarcode("barcode", "");
      ShadowLooper.idleMainLooper();
      Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(CaptureActivityV2.class.getName(), capture.getComponent().getClassName());
      // The camera answers as the capture screen does.
      Intent result = new Intent().putExtra("com.milerio.android.zxing.SCAN_RESULT", code)
          .putExtra("com.milerio.android.zxing.SCAN_FORMAT", (android.os.Parcelable) BarcodeType.EAN_13);
      // Hands the result back to the activity with the request it was started for, as a finished
      // capture screen would.
      shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, result);
      ShadowLooper.idleMainLooper();
      String script = shadowOf(web).getLastEvaluatedJavascript();
      // The code arrives wrapped in the stored prefix and suffix, e.g. "<12345>".
      assertTrue(script, script.startsWith("javascript:_milerio_OnScanResult(\"barcode\", \"<" + code + ">\""));
    }
  }

  @Test
  public void typedBarcodeReachesThePage() {
    // The user picks "Manual input" as scan device 1.
    com.milerio.android.bluescanner.preference.PreferencesActivity_ScanDevice devices = Robolectric.buildActivity(
        com.milerio.android.bluescanner.preference.PreferencesActivity_ScanDevice.class).setup().get();
    // The preference screen is built and used for real, so the value is stored the way a user's
    // choice would be.
    android.preference.ListPreference device1 = (android.preference.ListPreference) devices.findPreference(BluescannerPreferences.SCAN_DEVICE_1_KEY);
    // Checks that the label shown for the MANUAL value is the manual-input entry, so the entries
    // and values arrays stay aligned.
    assertEquals("Manual input", device1.getEntries()[device1.findIndexOfValue("MANUAL")].toString());
    // After this, the scan request below opens a text-entry dialog instead of starting the camera.
    device1.setValue("MANUAL");
    form.jsBridge.scanBarcode("barcode", "");
    ShadowLooper.idleMainLooper();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    // The dialog's whole view is the text field; the cast fails if the dialog's layout ever
    // changes.
    EditText field = (EditText) shadowOf(dialog).getView();
    field.setText("ABC-1");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    String script = shadowOf(web).getLastEvaluatedJavascript();
    assertTrue(script, script.startsWith("javascript:_milerio_OnScanResult(\"barcode\", \"<ABC-1>\""));
  }

  @Test
  public void submitStoresTheRecord() throws Exception {
    // Opens the same database that the activity writes to through AppConfig.
    RecordManager records = new RecordManager(AppConfig.getInstance().getDatabase());
    int before = records.dataDao.count();
    form.jsBridge.submit("{\"barcode\":\"4006381333931\",\"quantity\":\"2\"}", "", "");
    // Records are not counted right after submit, so the loop idles the looper and sleeps 20 ms,
    // at most 50 times (about a second), and stops as soon as the count grows.
    for (int i = 0; i < 50 && records.dataDao.count() == before; i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(20);
    }
    // Exactly one more row, so a record saved twice fails as well.
    assertEquals(before + 1, records.dataDao.count());
  }

  @Test
  public void pageOpensTheLockedSettingsOnlyAfterThePassword() {
    // Both the password and the lock flag are set before settings are first requested.
    app.config.LockConfig.getInstance().setPassword("secret");
    PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putBoolean(BluescannerPreferences.LOCK_CONFIG_SETTINGS_KEY, true).commit();
    // The wrong password comes first: the check inside the loop runs again on the second pass,
    // proving that the wrong password started nothing, and only the right one opens settings.
    for (String password : new String[] {"wrong", "secret"}) {
      form.jsBridge.performAction("settings");
      ShadowLooper.idleMainLooper();
      assertEquals(null, shadowOf(activity).getNextStartedActivity());
      AlertDialog prompt = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
      ((EditText) prompt.findViewById(R.id.dialog_lockConfig_edPassword)).setText(password);
      prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      ShadowLooper.idleMainLooper();
    }
    assertEquals(com.milerio.android.bluescanner.preference.PreferencesActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    // A second null proves that the settings screen was started only once.
    assertEquals(null, shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void errorIsShownWithFeedback() {
    // Failure feedback is set to vibration only, so the error must make the device vibrate.
    PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putStringSet(BluescannerPreferences.FEEDBACK_FAILURE_KEY, new java.util.HashSet<>(java.util.Arrays.asList("VIBRATE"))).commit();
    activity.onError("Printer offline");
    ShadowLooper.idleMainLooper();
    // While the error is shown, the message fragment handles the back key.
    assertTrue(activity.getBackHandler() == activity.messageFragment);
    WebView message = activity.findViewById(R.id.fragment_scan_view__message_wvDeviceMessage);
    // The message is loaded with loadDataWithBaseURL, so its HTML is read from the shadow's record
    // of that call.
    String html = shadowOf(message).getLastLoadDataWithBaseURL().data;
    assertTrue(html, html.contains("Printer offline"));
    assertTrue(shadowOf((android.os.Vibrator) activity.getSystemService(android.content.Context.VIBRATOR_SERVICE)).isVibrating());
  }

  @Test
  public void pictureFromTheGalleryReachesThePage() throws Exception {
    // A real 40 by 30 PNG in the cache directory gives the gallery result a file that can be
    // decoded.
    java.io.File picture = new java.io.File(activity.getCacheDir(), "picture.png");
    try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
      android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
          .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
    }
    form.jsBridge.showFileChooser("image", "image/*", "");
    ShadowLooper.idleMainLooper();
    AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    // Item 1, the second entry, is the one that starts the ACTION_GET_CONTENT request checked
    // below.
    shadowOf(chooser).clickOnItem(1);
    ShadowLooper.idleMainLooper();
    Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
    shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
    ShadowLooper.idleMainLooper();
    String script = shadowOf(web).getLastEvaluatedJavascript();
    // A PNG was picked, yet the page receives a JPEG data URL, so the image is re-encoded; the
    // slash arrives escaped as "\/".
    assertTrue(script, script.startsWith("javascript:_milerio_OnImageResult(\"image\", \"data:image\\/jpeg;base64,"));
  }
}
