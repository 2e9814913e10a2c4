package com.milerio.android.bluescanner.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
    assertEquals(6, main.getPreferenceScreen().getPreferenceCount());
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
}
