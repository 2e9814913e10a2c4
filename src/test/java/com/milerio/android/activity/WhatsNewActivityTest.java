/*
 * Tests the terms screen. Accept is enabled only when both the terms box and the privacy box are
 * ticked. Accepting stores the accepted terms version and closes the screen. A second start then
 * shows the terms box already ticked and disabled.
 */
package com.milerio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import run.AppTestRunner;
import org.robolectric.Robolectric;


@RunWith(AppTestRunner.class)
public class WhatsNewActivityTest {

  @Test
  public void acceptNeedsBothBoxesAndStoresTheAcceptedVersions() {
    WhatsNewActivity activity = Robolectric.setupActivity(WhatsNewActivity.class);
    assertFalse(activity.acceptButton.isEnabled());
    activity.tosCheckBox.setChecked(true);
    assertFalse(activity.acceptButton.isEnabled());
    activity.privacyCheckBox.setChecked(true);
    assertTrue(activity.acceptButton.isEnabled());

    activity.acceptButton.performClick();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    // The saved tos_version must equal the terms-of-service URL string. The empty default makes
    // this fail if nothing was stored.
    assertEquals(activity.getString(com.milerio.android.bluescanner.full.R.string.commons_terms_of_service_url),
        prefs.getString("tos_version", ""));
    assertTrue(activity.isFinishing());

    // A fresh activity has to read the stored version back to decide how the box is shown.
    WhatsNewActivity again = Robolectric.setupActivity(WhatsNewActivity.class);
    assertTrue(again.tosCheckBox.isChecked());
    assertFalse(again.tosCheckBox.isEnabled());
  }
}
