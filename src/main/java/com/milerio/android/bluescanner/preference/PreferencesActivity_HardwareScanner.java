/*
 * Shows the hardware scanner's settings from a preference XML for one device model, with only the
 * common settings behaviour added.
 */
package com.milerio.android.bluescanner.preference;

import com.milerio.android.activity.CommonPreferences;
import com.milerio.android.bluescanner.full.R;

/**
 * Settings screen of the hardware scanner, from its preference XML.
 */
public class PreferencesActivity_HardwareScanner extends CommonPreferences {

	public PreferencesActivity_HardwareScanner() {
		super(R.xml.preferences_scanner_hw_unitech_pa700);
	}
}
