/*
 * Adds SSL options to the network client screen: an SSL switch, a keystore switch that depends on
 * it, and a keystore file that depends on the keystore switch. Only the file's stored value is
 * replayed at load, to set its summary. Switch changes are saved as given, a file name is saved
 * only when non-empty, and other preferences fall through to the parent's address and port
 * handling.
 */
package com.milerio.stdio.android.preference.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.milerio.android.bluescanner.full.R;

public class WebsocketClientPreferences extends INetClientPreferences {

	/**
	 * Declared here independently of the identically named fields in HttpClientPreferences, since
	 * this class extends INetClientPreferences directly.
	 */
	public CheckBoxPreference sslEnabled, sslKeystoreEnabled;
	public EditTextPreference sslKeystoreFile;

	@Override
	public void addPreferences() {
		addPreferencesFromResource(R.xml.pref_websocket_client);
	}

	@Override
	public void loadPreferenceValues() {

		// Address and port summaries are replayed first by the parent.
		super.loadPreferenceValues();

		SharedPreferences sharedPrefs;
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Only the file is replayed because the two checkboxes display their own checked state.
		if (sslKeystoreFile != null)
			onPreferenceChange(sslKeystoreFile, sharedPrefs.getString("STDIO.SSL_KEYSTORE_FILE", null));
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {

		// SSL enabled
		if (preference == sslEnabled)
		{
			// Checkbox values are saved unvalidated, as the Boolean Android passes in.
			saveValue(preference.getKey(), value);
		}
		
		// SSL keystore enabled
		else if (preference == sslKeystoreEnabled)
		{
			saveValue(preference.getKey(), value);
		}
		
		// SSL keystore file
		else if (preference == sslKeystoreFile)
		{
			if (validateNotEmpty( value ))
			{
				preference.setSummary((String) value);
				saveValue(preference.getKey(), value);
			}
			else
				return false;
		}		
		
		// other preferences in parent classes
		else
		{
			return super.onPreferenceChange(preference, value);
		}

		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void findPreferences(Bundle savedInstanceState, PreferenceScreen preferencesScreen)
	{
		super.findPreferences(savedInstanceState, preferencesScreen);
		
		sslEnabled = (CheckBoxPreference) bindPreference(preferencesScreen, "STDIO.SSL_ENABLED", this, null);
		sslKeystoreEnabled = (CheckBoxPreference) bindPreference(preferencesScreen, "STDIO.SSL_KEYSTORE_ENABLED", this, null);
		// Disables the keystore switch while SSL is off; the file in turn depends on the keystore
		// switch.
		if (sslKeystoreEnabled != null)
			sslKeystoreEnabled.setDependency("STDIO.SSL_ENABLED");
		sslKeystoreFile = (EditTextPreference) bindPreference(preferencesScreen, "STDIO.SSL_KEYSTORE_FILE", this, null);
		if (sslKeystoreFile != null)
			sslKeystoreFile.setDependency("STDIO.SSL_KEYSTORE_ENABLED");
	}

}
