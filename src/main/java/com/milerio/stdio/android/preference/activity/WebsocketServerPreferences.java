/*
 * Adds SSL settings to the server port screen: an SSL switch plus store and key passwords that are
 * disabled while the switch is off. Stored passwords are replayed at load so their summaries show
 * one asterisk per character. Edits are saved without validation, and the port and base
 * preferences are handled by the parent classes.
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

public class WebsocketServerPreferences extends INetServerPreferences {

	public CheckBoxPreference sslEnabled;
	public EditTextPreference sslStorePassword, sslKeyPassword;

	@Override
	public void addPreferences() {
		addPreferencesFromResource(R.xml.pref_websocket_server);
	}

	@Override
	public void loadPreferenceValues() {

		// The port summary is replayed by the parent first.
		super.loadPreferenceValues();

		SharedPreferences sharedPrefs;
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// "SSL store password"
		if (sslStorePassword != null)
			onPreferenceChange(sslStorePassword, sharedPrefs.getString("STDIO.SSL_STORE_PASSWORD", null));
		
		// "SSL key/certificate password"
		if (sslKeyPassword != null)
			onPreferenceChange(sslKeyPassword, sharedPrefs.getString("STDIO.SSL_KEY_PASSWORD", null));
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {

		// SSL enabled
		if (preference == this.sslEnabled)
		{
			saveValue(preference.getKey(), value);
		}
		
		// "SSL store password"
		else if (preference == sslStorePassword)
		{
				// Passwords are not validated, so empty values are accepted. The summary shows the
				// password masked.
				preference.setSummary(maskPassword(value));
				saveValue(preference.getKey(), value);
		}

		// "SSL key/certificate password"
		else if (preference == sslKeyPassword)
		{
				// Same handling as the store password: the value is masked for display and saved
				// even when empty.
				preference.setSummary(maskPassword(value));
				saveValue(preference.getKey(), value);
		}
		
		// other preferences in parent classes
		else
		{
			return super.onPreferenceChange(preference, value);
		}

		return true;
	}

	/**
	 * Produces one asterisk per character, so "abc" becomes "***" and the empty string stays
	 * empty. Null stays null, which clears the summary; the value must be a String or null, or the
	 * cast throws.
	 */
	private static String maskPassword(Object value) {
		String text = (String) value;
		if (text == null)
			return null;
		StringBuilder masked = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
			masked.append('*');
		return masked.toString();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void findPreferences(Bundle savedInstanceState, PreferenceScreen preferencesScreen)
	{
		super.findPreferences(savedInstanceState, preferencesScreen);
		
		// Bound as a change listener so its value is saved; both password fields below depend on
		// its key.
		this.sslEnabled = (CheckBoxPreference) bindPreference(preferencesScreen, "STDIO.SSL_ENABLED", this, null);
		
		// "SSL store password"
		sslStorePassword = (EditTextPreference) bindPreference(preferencesScreen, "STDIO.SSL_STORE_PASSWORD", this, null);
		if (sslStorePassword != null)
			sslStorePassword.setDependency("STDIO.SSL_ENABLED");

		// "SSL key/certificate password"
		sslKeyPassword = (EditTextPreference) bindPreference(preferencesScreen, "STDIO.SSL_KEY_PASSWORD", this, null);
		if (sslKeyPassword != null)
			sslKeyPassword.setDependency("STDIO.SSL_ENABLED");
	}

}
