/*
 * Walks the settings screens and checks that each entry opens the right screen or writes the right
 * value into AppConfig. opened clicks entries by position on a PreferenceActivity. For each one it
 * records the short class name of the started activity, or the data string when the intent has no
 * component, so the position lists must follow the order of the entries on each screen. Other
 * tests call onPreferenceChange or onPreferenceClick directly, then idle the main looper so
 * dialogs, saves and config updates finish before the assertions. The lock test relies on
 * LockConfig's password and the checkbox states carrying across activity instances.
 */
package com.milerio.android.bluescanner.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import app.config.AppConfig;
import app.scanner.settings.BluescannerPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import run.AppTestRunner;

@RunWith(AppTestRunner.class)
public class SettingsScreensTest {

  /** What the entry at each position opens: the screen's class, or the page's address. */
  static String opened(android.preference.PreferenceActivity screen, int... positions) {
    StringBuilder opened = new StringBuilder();
    for (int position : positions) {
      screen.getPreferenceScreen().onItemClick(null, null, position, 0);
      // Each started intent is read at once, which removes it from the queue, so results come out
      // in the same order as the positions.
      android.content.Intent next = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      // An intent with no component, such as a page opened by its address, is recorded by its data
      // string instead.
      opened.append(next.getComponent() != null ? next.getComponent().getShortClassName() : next.getDataString()).append(' ');
    }
    return opened.toString().trim();
  }

  @Test
  public void mainScreenAndAboutOpenTheirScreens() {
    PreferencesActivity main = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    // Positions 2 to 6 are the scan device, history, response, lock and form list entries; the
    // package prefix is removed so only the relative class names are compared.
    assertEquals(".preference.PreferencesActivity_ScanDevice .preference.PreferencesActivity_History "
        + ".preference.PreferencesActivity_Response .preference.PreferencesActivity_LockConfig "
        + ".inputform.activity.InputFormsActivity", opened(main, 2, 3, 4, 5, 6).replace("com.milerio.android.bluescanner", ""));
    // Position 12 is the About entry, whose started intent is used to build the About screen.
    main.getPreferenceScreen().onItemClick(null, null, 12, 0);
    android.content.Intent about = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    com.milerio.android.preference.PreferencesActivity_About screen =
        Robolectric.buildActivity(com.milerio.android.preference.PreferencesActivity_About.class, about).setup().get();
    String html = "file:///android_asset/html/";
    // In order, About's eight entries open the about activity, three bundled HTML pages, the
    // welcome screen, two more pages and the permission screen; each # is replaced by the asset
    // folder path before comparing.
    assertEquals(("com.milerio.android.activity.AboutActivity #whats_new.html #manual.html #videos.html "
        + "com.milerio.android.activity.WelcomeActivity #terms_of_service.html #privacy_policy.html "
        + "com.milerio.android.permission.AskPermissionsActivity").replace("#", html), opened(screen, 0, 1, 2, 3, 4, 5, 6, 7));
  }

  @Test
  public void prefixAndSuffixReachTheConfig() {
    PreferencesActivity_ScanDevice screen = Robolectric.buildActivity(PreferencesActivity_ScanDevice.class).setup().get();
    Preference prefix = screen.findPreference(BluescannerPreferences.PREFIX_KEY);
    ((android.preference.EditTextPreference) prefix).setText("[");
    // setText alone does not call the change listener, so onPreferenceChange is also called, as
    // the dialog would call it.
    screen.onPreferenceChange(prefix, "[");
    Preference suffix = screen.findPreference(BluescannerPreferences.SUFFIX_KEY);
    ((android.preference.EditTextPreference) suffix).setText("]");
    screen.onPreferenceChange(suffix, "]");
    ShadowLooper.idleMainLooper();
    assertEquals("[", AppConfig.getInstance().getPrefix());
    assertEquals("]", AppConfig.getInstance().getSuffix());
    // The summary shows the new text after a fixed label.
    assertEquals("Text before each scan: [", prefix.getSummary().toString());
  }

  @Test
  public void responseModeReachesTheConfig() {
    PreferencesActivity_Response screen = Robolectric.buildActivity(PreferencesActivity_Response.class).setup().get();
    android.preference.ListPreference mode = (android.preference.ListPreference) screen.findPreference(BluescannerPreferences.SHOW_RESPONSE_SELECT_KEY);
    mode.setValue("NEVER");
    screen.onPreferenceChange(mode, "NEVER");
    assertEquals("NEVER", AppConfig.getInstance().getShowResponseMode());
    // The summary shows the entry's display text "Never" rather than the stored value "NEVER".
    assertEquals("Never", mode.getSummary().toString());
  }

  @Test
  public void lockEntryAsksAndTheLockBoxesChooseWhatAsks() {
    app.config.LockConfig.getInstance().setPassword("secret");
    PreferencesActivity_LockConfig lock = Robolectric.buildActivity(PreferencesActivity_LockConfig.class).setup().get();
    // The user unticks "Lock the settings" and ticks "Lock the form list".
    lock.getPreferenceScreen().onItemClick(null, null, 1, 0);
    // Each click toggles a box, so afterwards the settings box is clear and the form list box is
    // set.
    lock.getPreferenceScreen().onItemClick(null, null, 2, 0);
    PreferencesActivity main = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    org.robolectric.shadows.ShadowApplication app = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
    String[] entries = {PreferencesActivity.INPUT_FORMS_KEY, PreferencesActivity.LOCK_CONFIG_KEY};
    Class<?>[] screens = {com.milerio.android.bluescanner.inputform.activity.InputFormsActivity.class, PreferencesActivity_LockConfig.class};
    // Both the now-locked form list and the lock screen itself ask for the password before
    // anything starts.
    for (int i = 0; i < entries.length; i++) {
      main.onPreferenceClick(main.findPreference(entries[i]));
      ShadowLooper.idleMainLooper();
      // Nothing may start before the password is entered.
      assertEquals(null, app.getNextStartedActivity());
      android.app.AlertDialog prompt = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
      ((android.widget.EditText) prompt.findViewById(com.milerio.android.bluescanner.full.R.id.dialog_lockConfig_edPassword)).setText("secret");
      prompt.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
      ShadowLooper.idleMainLooper();
      assertEquals(screens[i].getName(), app.getNextStartedActivity().getComponent().getClassName());
    }
    // Without the form list's box, the forms open at once.
    lock.getPreferenceScreen().onItemClick(null, null, 2, 0);
    // Clicking box 2 again cleared the form list lock, so the click starts the form list with no
    // prompt.
    main.onPreferenceClick(main.findPreference(PreferencesActivity.INPUT_FORMS_KEY));
    assertEquals(com.milerio.android.bluescanner.inputform.activity.InputFormsActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void hardwareScannerScreenStoresTheScanDuration() {
    PreferencesActivity_HardwareScanner screen = Robolectric.buildActivity(PreferencesActivity_HardwareScanner.class).setup().get();
    ((android.preference.EditTextPreference) screen.findPreference(BluescannerPreferences.HW_UNITECH_PA700_SCAN_DURATION_KEY)).setText("3000");
    assertEquals(3000, AppConfig.getInstance().getUnitechScanDuration());
  }

  @Test
  public void exportedSettingsAreImportedAgain() {
    org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
    // "A" is the value that must survive the export and import round trip.
    AppConfig.getInstance().preferences.putString(BluescannerPreferences.PREFIX_KEY, "A");
    PreferencesActivity main = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    // The export entry writes the preferences to the export path checked below.
    main.onPreferenceClick(main.findPreference("COMMON_PREFERENCES_EXPORT"));
    java.io.File exported = new java.io.File(app.preferences.PreferencesAdmin.getInstance().getExportPath());
    org.junit.Assert.assertTrue(exported.exists());

    // Changing the prefix to "B" after the export means the final check can only pass if the
    // import ran.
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
    // Clearing asks first, and only the positive button empties the history.
    screen.onPreferenceClick(screen.findPreference(BluescannerPreferences.HISTORY_CLEAR_KEY));
    ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
        .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // Idling first lets the clear finish before the DAO count is read.
    assertEquals(0, records.dataDao.count());
  }

  @Test
  public void passwordEntryOpensThePasswordDialog() {
    PreferencesActivity main = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    // The password entry starts a separate activity, which is built from that intent below.
    main.onPreferenceClick(main.findPreference("COMMON_PASSWORD"));
    android.content.Intent password = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
    com.milerio.android.activity.SettingsPasswordActivity screen =
        Robolectric.buildActivity(com.milerio.android.activity.SettingsPasswordActivity.class, password).setup().get();
    // The password dialog must be showing once that activity is set up.
    org.junit.Assert.assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void cameraScannerOptionsOpenFromTheScanDeviceScreen() {
    PreferencesActivity_ScanDevice screen = Robolectric.buildActivity(PreferencesActivity_ScanDevice.class).setup().get();
    // The camera scanner's detail entry opens its options in a separate activity, built here from
    // the started intent.
    screen.onPreferenceClick(screen.findPreference(BluescannerPreferences.SCAN_DEVICE_INTERNAL_DETAIL_KEY));
    android.content.Intent next = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
    com.milerio.zxing.client.android.activity.CameraScannerInternalExtendedPreferences options =
        Robolectric.buildActivity(com.milerio.zxing.client.android.activity.CameraScannerInternalExtendedPreferences.class, next).setup().get();
    // Finding the auto-focus key shows that the options screen loaded its preferences.
    assertTrue(options.findPreference("ZXING_AUTO_FOCUS_ENABLED") != null);
  }
}
