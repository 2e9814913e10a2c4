/*
 * Adds server address and port fields to the device settings screen and serves as the base for the
 * HTTP and websocket client screens. Stored values are replayed through onPreferenceChange at load
 * so the summaries show them. An edit is accepted, shown and saved only when the address is
 * non-empty or the port parses to a whole number from 1 to 65535; other preferences go to the
 * parent handler.
 */
package com.milerio.stdio.android.preference.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.milerio.android.bluescanner.full.R;

public class INetClientPreferences extends DevicePreferences implements Preference.OnPreferenceChangeListener {

	public EditTextPreference serverAddress, serverPort;

	@Override
	public void addPreferences() {
		addPreferencesFromResource(R.xml.pref_inet_client);
	}

	@Override
	public void loadPreferenceValues() {

		super.loadPreferenceValues();
		
		SharedPreferences sharedPrefs;
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (serverAddress != null)
			onPreferenceChange(serverAddress, sharedPrefs.getString("STDIO.SERVER_ADDRESS", null));
		
		if (serverPort != null)
			onPreferenceChange(serverPort, sharedPrefs.getString("STDIO.SERVER_PORT", null));		
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {

		if (preference == serverAddress)
		{
			if (validateNotEmpty( value ))
			{
				preference.setSummary((String) value);
				saveValue(preference.getKey(), value);
			}
			else
				return false;
		}
		
		else if (preference == serverPort)
		{
			// For example, "8080" is accepted, while "0", "70000" and "abc" are rejected with a
			// toast and not saved.
			if (validateIntRange( value, 1, 65535 ))
			{
				preference.setSummary((String) value);
				saveValue(preference.getKey(), value);
			}
			else
				return false;
		}
		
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
		
		serverAddress = (EditTextPreference) bindPreference(preferencesScreen, "STDIO.SERVER_ADDRESS", this, null);
		serverPort = (EditTextPreference) bindPreference(preferencesScreen, "STDIO.SERVER_PORT", this, null);
	}

}
