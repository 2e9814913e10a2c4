/*
 * Adds a listening-port field to the device settings screen and serves as the base for the
 * websocket server screen. The stored port is replayed through onPreferenceChange at load to set
 * its summary. A new port is accepted and saved only when it parses to 1 through 65535; other
 * preferences go to the parent.
 */
package com.milerio.stdio.android.preference.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.milerio.android.bluescanner.full.R;

public class INetServerPreferences extends DevicePreferences implements Preference.OnPreferenceChangeListener {

	public EditTextPreference serverPort;

	@Override
	public void addPreferences() {
		addPreferencesFromResource(R.xml.pref_inet_server);
	}

	@Override
	public void loadPreferenceValues() {

		super.loadPreferenceValues();
		
		SharedPreferences sharedPrefs;
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// server port number
		if (serverPort != null)
			onPreferenceChange(serverPort, sharedPrefs.getString("STDIO.SERVER_PORT", null));		
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {

		// server port number
		if (preference == serverPort)
		{
			// For example, "443" passes; "0" or "65536" fails the range check, and the user sees
			// the invalid-value toast.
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
		
		serverPort = (EditTextPreference) bindPreference(preferencesScreen, "STDIO.SERVER_PORT", this, null);
	}

}
