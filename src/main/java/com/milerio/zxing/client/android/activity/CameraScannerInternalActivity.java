/*
 * Shows the internal camera scanner's settings: the constructor hands ai.a to CommonPreferences,
 * and addPreferences fills the given screen through a ScannerPreferenceBinder made for this
 * activity.
 */
package com.milerio.zxing.client.android.activity;

import android.os.Bundle;
import android.preference.PreferenceScreen;

import com.google.zxing.client.android.ai;
import com.milerio.android.activity.CommonPreferences;
import com.milerio.zxing.client.android.ScannerPreferenceBinder;

/**
 * Preference screen for the internal camera scanner.
 */
public class CameraScannerInternalActivity extends CommonPreferences {

    public CameraScannerInternalActivity() {
        super(ai.a);
    }

    /**
     * Declared final, so subclasses cannot change which preferences this screen shows.
     */
    @Override
    protected final void addPreferences(Bundle savedInstanceState, PreferenceScreen prefScreen) {
        ScannerPreferenceBinder.of(this).bind(prefScreen);
    }

}
