package com.milerio.android.bluescanner.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.milerio.android.bluescanner.connections.ConnectionsActivity;

import com.milerio.android.activity.CommonPreferences;
import com.milerio.android.bluescanner.full.R;

/**
 * The app's main settings screen: the common settings and the links to the other settings
 * screens, all from its preference XML.
 */
public class PreferencesActivity extends CommonPreferences {

	/** The entry that opens the office add-in connections. */
	public static final String CONNECTIONS_KEY = "CONNECTIONS";

	public PreferencesActivity() {
		super(R.xml.preferences);
	}

	@Override
	public void customizePreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {
		bindPreference(preferenceScreen, CONNECTIONS_KEY, true, false, false);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (CONNECTIONS_KEY.equals(preference.getKey())) {
			// The connections screen asks for the password itself when connections are locked.
			ConnectionsActivity.launch(this);
			return true;
		}
		return super.onPreferenceClick(preference);
	}
}
