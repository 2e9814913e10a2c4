/*
 * Lets the user edit the HTTP request options of one device: method, GET data encoding and
 * charset, and POST content type. onCreate reads the device key from the launching intent before
 * the base onCreate runs, because the base then binds the widgets and replays stored values. Each
 * accepted change is written through saveValue under that key. Choosing a method enables only the
 * matching GET or POST category, and choosing an encoding enables the charset field only for text
 * encodings.
 */
package com.milerio.stdio.android.preference.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import app.config.stdio.StdIoPreferences;
import app.connection.HttpConfig;

import com.milerio.android.bluescanner.full.R;

public class HttpRequestPreferences extends PreferenceActivitySkeleton implements
		Preference.OnPreferenceChangeListener {

	/**
	 * Taken from the PARAM_DEVICE_KEY intent extra; null when that extra is absent.
	 */
	public String deviceKey;
	public ListPreference requestMethod;
	public Preference getCategory, postCategory;
	public ListPreference dataEncoding;
	public EditTextPreference dataCharset, contentType;
	


	@Override
	public void addPreferences() {
		addPreferencesFromResource(R.xml.pref_http_request);
	}

	@Override
	public void loadPreferenceValues() {

		// Stored values are replayed through onPreferenceChange so summaries and the enabled state
		// of categories match storage.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (requestMethod != null)
			onPreferenceChange(requestMethod, sharedPrefs.getString("STDIO.REQUEST_METHOD", null));
		// The encoding is replayed before the charset, so the charset field's enabled state is set
		// by the time its own value is shown.
		if (dataEncoding != null)
			onPreferenceChange(dataEncoding, sharedPrefs.getString("STDIO.DATA_ENCODING", null));		if (dataCharset != null)
			onPreferenceChange(dataCharset, sharedPrefs.getString("STDIO.DATA_CHARSET", null));

		if (contentType != null)
			onPreferenceChange(contentType, sharedPrefs.getString("STDIO.CONTENT_TYPE", null));		
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Intent i = getIntent();
		// Must come before super.onCreate, which already replays values and therefore calls
		// saveValue with deviceKey.
		deviceKey = i.getStringExtra("PARAM_DEVICE_KEY");
	
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {

		// HTTP method
		if (preference == requestMethod) {
			
			try
			{
				// save new value
				saveValue(preference.getKey(), value);
				// valueOf needs the exact enum constant name. A null value becomes the string
				// "null" and, like any unknown name, throws IllegalArgumentException; this is
				// caught below, so the categories keep their state, although the value has already
				// been saved.
				HttpConfig.RequestMethod method = HttpConfig.RequestMethod.valueOf(String.valueOf(value));
				
				// enable category "request type/GET" only for GET requests
				if (getCategory != null)
					getCategory.setEnabled(method == HttpConfig.RequestMethod.GET);
				
				if (postCategory != null)
					postCategory.setEnabled(method == HttpConfig.RequestMethod.POST);
			}
			catch (IllegalArgumentException e)
			{
			}
		}
		
		// HTTP data encoding
		else if (preference == dataEncoding)
		{
			try
			{
				// save new value
				saveValue(preference.getKey(), value);
				// An unknown encoding name throws here after saving, and the charset field's
				// enabled state is left as it was.
				HttpConfig.DataEncoding encoding = HttpConfig.DataEncoding.valueOf(String.valueOf(value));
				
				// update prerequisites
				dataCharset.setEnabled(encoding.isText());
			}
			catch (IllegalArgumentException e)
			{
			}
		}
		
		// character set
		else if (preference == dataCharset)
		{
			if (validateNotEmpty( value ))
			{
				preference.setSummary((String) value);
				saveValue(preference.getKey(), value);
			}
			else
				return false;
		}

		// content type
		else if (preference == contentType)
		{
			if (validateNotEmpty( value ))
			{
				preference.setSummary((String) value);
				saveValue(preference.getKey(), value);
			}
			else
				return false;
		}

		// unknown preference
		else
			return true;

		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void findPreferences(Bundle savedInstanceState, PreferenceScreen preferencesScreen) {

		requestMethod = (ListPreference) bindPreference(preferencesScreen, "STDIO.REQUEST_METHOD", this, null);
		// Categories are looked up without listeners because they are only enabled or disabled,
		// never edited.
		getCategory = (Preference) getPreferenceScreen().findPreference("CATEGORY_GET");
		dataEncoding = (ListPreference) bindPreference(preferencesScreen, "STDIO.DATA_ENCODING", this, null);
		dataCharset = (EditTextPreference) bindPreference(preferencesScreen, "STDIO.DATA_CHARSET", this, null);
		postCategory = (Preference) getPreferenceScreen().findPreference("CATEGORY_POST");
		contentType = (EditTextPreference) bindPreference(preferencesScreen, "STDIO.CONTENT_TYPE", this, null);

	}

	/**
	 * Stores the value through StdIoPreferences.updateSetting, scoped to this screen's deviceKey.
	 */
	public void saveValue(String key, Object value)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		StdIoPreferences.updateSetting(sharedPrefs, deviceKey, key, value);
	}
	

}
