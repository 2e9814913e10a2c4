/*
 * Shows the external scanner's settings, all defined in their preference XML, with only the common
 * settings behaviour and nothing added.
 */
package com.milerio.android.bluescanner.preference;

import com.milerio.android.activity.CommonPreferences;
import com.milerio.android.bluescanner.full.R;

/**
 * Settings screen of the external scanner, from its preference XML.
 */
public class PreferencesActivity_ExternalScanner extends CommonPreferences {

	public PreferencesActivity_ExternalScanner() {
		super(R.xml.preferences_scanner_external);
	}
}
