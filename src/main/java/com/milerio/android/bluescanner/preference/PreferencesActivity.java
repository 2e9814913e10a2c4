package com.milerio.android.bluescanner.preference;

import com.milerio.android.activity.CommonPreferences;
import com.milerio.android.bluescanner.full.R;

/**
 * The app's main settings screen: the common settings and the links to the other settings
 * screens, all from its preference XML.
 */
public class PreferencesActivity extends CommonPreferences {

	public PreferencesActivity() {
		super(R.xml.preferences);
	}
}
