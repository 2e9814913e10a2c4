/*
 * Robolectric tests of the start screen's two ways out. The startAndClick helper stores the
 * ASK_FOR_SETTINGS preference, builds the activity, clicks its start button and returns the class
 * name of the activity that click launched, so the first two tests only compare that name for each
 * setting. The third checks that one back press leaves the screen open and a second one finishes
 * it.
 */
package com.milerio.android.bluescanner.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.config.AppConfig;
import app.scanner.settings.BluescannerPreferences;
import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.scanview.ScanViewActivity;
import com.milerio.android.bluescanner.wizard.WizardActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import run.AppTestRunner;

@RunWith(AppTestRunner.class)
public class StartViewActivityTest {

  /**
   * The preference is written before the activity is built, so it is in place whether the screen
   * reads it on creation or on the click. If the click starts nothing, getNextStartedActivity
   * gives null and the test fails there.
   */
  String startAndClick(boolean askForSettings) {
    AppConfig.getInstance().preferences.putBoolean(BluescannerPreferences.ASK_FOR_SETTINGS_KEY, askForSettings);
    StartViewActivity start = Robolectric.buildActivity(StartViewActivity.class).setup().get();
    start.findViewById(R.id.fragment_start_view_btStart).performClick();
    return shadowOf(start).getNextStartedActivity().getComponent().getClassName();
  }

  @Test
  public void startOpensTheWizardWhileSettingsAreAsked() {
    assertEquals(WizardActivity.class.getName(), startAndClick(true));
  }

  @Test
  public void startOpensTheScanScreenOnceSettingsAreKept() {
    assertEquals(ScanViewActivity.class.getName(), startAndClick(false));
  }

  @Test
  public void backTwiceFinishes() {
    StartViewActivity start = Robolectric.buildActivity(StartViewActivity.class).setup().get();
    start.onBackPressed();
    assertFalse(start.isFinishing());
    start.onBackPressed();
    assertTrue(start.isFinishing());
    ShadowLooper.idleMainLooper();
  }
}
