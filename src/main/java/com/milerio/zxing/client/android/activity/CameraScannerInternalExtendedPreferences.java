/*
 * Preference screen for the internal camera scanner. It hands setup and auto-focus state to a
 * Preferences helper, which customizePreferences must create before updatePreferenceStates
 * refreshes the focus summary and the delay toggle. On its first refresh it may also remove the
 * orientation preference, depending on an intent extra.
 */
package com.milerio.zxing.client.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.obmeren.barcode.camera.scan.Preferences;

import com.milerio.android.activity.CommonPreferences;
import com.milerio.android.bluescanner.full.R;

public class CameraScannerInternalExtendedPreferences extends CommonPreferences {
  
  /**
   * Limits the orientation removal to the first updatePreferenceStates call on this instance.
   */
  public boolean orientationChecked = false;
  public Preferences preferenceHelper = null;
  
  public CameraScannerInternalExtendedPreferences() {
    super(R.xml.camera_scanner_internal_activity);
  }

  @Override
  public void customizePreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {
    // The helper must be stored before updatePreferenceStates runs, since it dereferences
    // preferenceHelper without a null check.
    Preferences preferenceHelper = Preferences.newInstance(this);
    // The scan flag is cleared before initPreferences runs on the screen.
    preferenceHelper.barcodeScanEnabled = false;
    this.preferenceHelper = preferenceHelper;
    this.preferenceHelper.initPreferences(preferenceScreen);
  }

  @Override
  public void updatePreferenceStates() {
    super.updatePreferenceStates();
    preferenceHelper.updateAutoFocusSummary(preferenceHelper.getAutoFocusMode());
    if (preferenceHelper.autoFocusDelayPreference != null)
      preferenceHelper.autoFocusDelayPreference.setEnabled(preferenceHelper.isAutoFocusEnabled());
    preferenceHelper.updateAutoFocusDelayEnabled(preferenceHelper.isAutoFocusEnabled(), preferenceHelper.isContinuousFocus());
    
    if (!orientationChecked) {
      Intent intent = getIntent();
      // The extra defaults to true, so the orientation preference is removed unless the launching
      // intent passes false. With no intent, nothing is removed, but the flag is still set.
      if (intent != null && intent.getBooleanExtra("com.milerio.zxing.disable_orientation_preference", true)) {
        Preference orientationPreference = findPreference("ZXING_ORIENTATION");
        PreferenceCategory behaviorCategory = (PreferenceCategory) findPreference("ZXING_CATEGORY_BEHAVIOR");
        behaviorCategory.removePreference(orientationPreference);
      }
      orientationChecked = true;      
    }
  }
}
