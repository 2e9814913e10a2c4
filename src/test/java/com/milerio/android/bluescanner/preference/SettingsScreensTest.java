package com.milerio.android.bluescanner.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import app.config.AppConfig;
import app.scanner.settings.BluescannerPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import run.AppTestRunner;

@RunWith(AppTestRunner.class)
public class SettingsScreensTest {

  @Test
  public void mainScreenLinksTheOtherScreens() {
    PreferencesActivity main = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    assertEquals(11, main.getPreferenceScreen().getPreferenceCount());
  }

  @Test
  public void prefixAndSuffixReachTheConfig() {
    PreferencesActivity_ScanDevice screen = Robolectric.buildActivity(PreferencesActivity_ScanDevice.class).setup().get();
    Preference prefix = screen.findPreference(BluescannerPreferences.PREFIX_KEY);
    ((android.preference.EditTextPreference) prefix).setText("[");
    screen.onPreferenceChange(prefix, "[");
    Preference suffix = screen.findPreference(BluescannerPreferences.SUFFIX_KEY);
    ((android.preference.EditTextPreference) suffix).setText("]");
    screen.onPreferenceChange(suffix, "]");
    ShadowLooper.idleMainLooper();
    assertEquals("[", AppConfig.getInstance().getPrefix());
    assertEquals("]", AppConfig.getInstance().getSuffix());
    assertEquals("Text before each scan: [", prefix.getSummary().toString());
  }

  @Test
  public void responseModeReachesTheConfig() {
    PreferencesActivity_Response screen = Robolectric.buildActivity(PreferencesActivity_Response.class).setup().get();
    android.preference.ListPreference mode = (android.preference.ListPreference) screen.findPreference(BluescannerPreferences.SHOW_RESPONSE_SELECT_KEY);
    mode.setValue("NEVER");
    screen.onPreferenceChange(mode, "NEVER");
    assertEquals("NEVER", AppConfig.getInstance().getShowResponseMode());
    assertEquals("Never", mode.getSummary().toString());
  }

  @Test
  public void lockScreenOpens() {
    PreferencesActivity_LockConfig screen = Robolectric.buildActivity(PreferencesActivity_LockConfig.class).setup().get();
    assertNotNull(screen.findPreference(BluescannerPreferences.LOCK_CONFIG_ENABLED_KEY));
  }

  @Test
  public void exportedSettingsAreImportedAgain() {
    org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
    AppConfig.getInstance().preferences.putString(BluescannerPreferences.PREFIX_KEY, "A");
    PreferencesActivity main = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    main.onPreferenceClick(main.findPreference("COMMON_PREFERENCES_EXPORT"));
    java.io.File exported = new java.io.File(app.preferences.PreferencesAdmin.getInstance().getExportPath());
    org.junit.Assert.assertTrue(exported.exists());

    AppConfig.getInstance().preferences.putString(BluescannerPreferences.PREFIX_KEY, "B");
    PreferencesActivity again = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    // The user picks the exported file.
    again.onActivityResult(111, android.app.Activity.RESULT_OK,
        new android.content.Intent().setData(android.net.Uri.fromFile(exported)));
    assertEquals("A", AppConfig.getInstance().getPrefix());
  }

  @Test
  public void clearHistoryEmptiesTheDatabase() {
    app.history.store.RecordManager records = new app.history.store.RecordManager(AppConfig.getInstance().getDatabase());
    records.storeScanResult(scan.manager.ScanResult.create(AppConfig.InputSource.ScanDevice1, scan.manager.ScanManager.ScanSource.INTERNAL,
        new scan.model.ScanResult(new scan.model.TextValue("111", "UTF-8"), scan.model.BarcodeFormat.FORMAT_EAN_13, null)));
    PreferencesActivity_History screen = Robolectric.buildActivity(PreferencesActivity_History.class).setup().get();
    screen.onPreferenceClick(screen.findPreference(BluescannerPreferences.HISTORY_CLEAR_KEY));
    ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
        .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(0, records.dataDao.count2());
  }

  @Test
  public void passwordEntryOpensThePasswordDialog() {
    PreferencesActivity main = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    main.onPreferenceClick(main.findPreference("COMMON_PASSWORD"));
    android.content.Intent password = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
    com.milerio.android.activity.SettingsPasswordActivity screen =
        Robolectric.buildActivity(com.milerio.android.activity.SettingsPasswordActivity.class, password).setup().get();
    org.junit.Assert.assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void cameraScannerOptionsOpenFromTheScanDeviceScreen() {
    PreferencesActivity_ScanDevice screen = Robolectric.buildActivity(PreferencesActivity_ScanDevice.class).setup().get();
    screen.onPreferenceClick(screen.findPreference(BluescannerPreferences.SCAN_DEVICE_INTERNAL_DETAIL_KEY));
    android.content.Intent next = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
    com.milerio.zxing.client.android.activity.CameraScannerInternalExtendedPreferences options =
        Robolectric.buildActivity(com.milerio.zxing.client.android.activity.CameraScannerInternalExtendedPreferences.class, next).setup().get();
    assertTrue(options.findPreference("ZXING_AUTO_FOCUS_ENABLED") != null);
  }
}
