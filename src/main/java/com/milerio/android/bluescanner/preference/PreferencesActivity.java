/*
 * Builds the main settings screen from its preference XML and sends clicks on three of its entries
 * to their own screens: connections, the settings lock and the input forms. customizePreferences
 * binds the three keys so that their clicks reach onPreferenceClick. That method returns true for
 * the handled keys and passes every other entry to the common settings handling.
 */
package com.milerio.android.bluescanner.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.milerio.android.bluescanner.connections.ConnectionsActivity;
import com.milerio.android.bluescanner.inputform.activity.InputFormsActivity;

import com.milerio.android.activity.CommonPreferences;
import com.milerio.android.bluescanner.full.R;

/**
 * The app's main settings screen: the common settings and the links to the other settings
 * screens, all from its preference XML.
 */
public class PreferencesActivity extends CommonPreferences {

	/** The entry that opens the office add-in connections. */
	public static final String CONNECTIONS_KEY = "CONNECTIONS";
	/** The entries that open the settings lock and the input forms. */
	public static final String LOCK_CONFIG_KEY = "LOCK_CONFIG";
	public static final String INPUT_FORMS_KEY = "INPUT_FORMS";

	public PreferencesActivity() {
		super(R.xml.preferences);
	}

	@Override
	public void customizePreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {
		// Each of the three keys must equal the key of an entry in the preference XML, or that
		// entry never reaches the click handler; all three are bound with the same flags.
		bindPreference(preferenceScreen, CONNECTIONS_KEY, true, false, false);
		bindPreference(preferenceScreen, LOCK_CONFIG_KEY, true, false, false);
		bindPreference(preferenceScreen, INPUT_FORMS_KEY, true, false, false);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (CONNECTIONS_KEY.equals(preference.getKey())) {
			// The connections screen asks for the password itself when connections are locked.
			ConnectionsActivity.launch(this);
			return true;
		}
		if (LOCK_CONFIG_KEY.equals(preference.getKey())) {
			PreferencesActivity_LockConfig.launch(this);
			return true;
		}
		if (INPUT_FORMS_KEY.equals(preference.getKey())) {
			InputFormsActivity.launchFromActivity(this, null);
			return true;
		}
		// Every other entry of the XML falls through to the common click handling.
		return super.onPreferenceClick(preference);
	}
}
