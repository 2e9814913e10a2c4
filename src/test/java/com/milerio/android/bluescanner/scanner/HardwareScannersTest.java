package com.milerio.android.bluescanner.scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import app.common.AppUtils;
import app.config.AppConfig;
import app.scanner.settings.BluescannerPreferences;
import com.milerio.android.bluescanner.scanner.unitech.ScanDevice_UnitechPA700;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import run.AppTestRunner;
import scan.manager.ScanManager;
import scan.manager.ScanResult;

@RunWith(AppTestRunner.class)
public class HardwareScannersTest {

  /** The scan results that reached ScanManager's broadcast. */
  static List<ScanResult> delivered() {
    List<ScanResult> results = new ArrayList<>();
    for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      if (AppUtils.getQualifiedEnumName(ScanManager.ScanAction.DATA_RECEIVED).equals(intent.getAction())) {
        results.add(intent.getParcelableExtra(ScanManager.SCAN_DATA_EXTRA));
      }
    }
    return results;
  }

  @Test
  public void dataWedgeScansReachTheScanManager() {
    for (String code : new String[] {"AAA", "BBB"}) {
      RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.milerio.android.bluescanner.full.DATAWEDGE")
          .setPackage(RuntimeEnvironment.getApplication().getPackageName())
          .putExtra("com.symbol.datawedge.data_string", code).putExtra("com.symbol.datawedge.label_type", "LABEL-TYPE-EAN13"));
      ShadowLooper.idleMainLooper();
    }
    List<ScanResult> results = delivered();
    assertEquals(2, results.size());
    assertEquals("AAA", results.get(0).result.scanData.value);
    assertEquals("BBB", results.get(1).result.scanData.value);
  }

  @Test
  public void unitechScanKeepsItsSourceAndFraming() {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString(BluescannerPreferences.PREFIX_KEY, "<").putString(BluescannerPreferences.SUFFIX_KEY, ">").commit();
    PackageInfo vendor = new PackageInfo();
    vendor.packageName = "com.unitech.scanservice";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(vendor);
    ScanDevice_UnitechPA700 device = new ScanDevice_UnitechPA700(RuntimeEnvironment.getApplication());
    device.startScanService();
    device.startScan(AppConfig.InputSource.ScanDevice2);
    // The scan service answers with the barcode.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent("unitech.scanservice.data").putExtra("text", "4711"));
    ShadowLooper.idleMainLooper();
    List<ScanResult> results = delivered();
    assertEquals(AppConfig.InputSource.ScanDevice2, results.get(results.size() - 1).inputType);
    assertEquals("<4711>", results.get(results.size() - 1).dataValue.value);
  }
}
