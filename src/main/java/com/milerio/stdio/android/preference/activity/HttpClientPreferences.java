/*
 * Builds the HTTP client settings screen on top of the network client screen, adding a
 * request-settings link, a multi-select response format and three SSL options. findPreferences
 * binds the widgets, and loadPreferenceValues replays stored values through onPreferenceChange so
 * the summaries match what is stored. onPreferenceChange saves each accepted edit via saveValue
 * and passes preferences it does not handle up to the parent. Clicking the request page opens
 * HttpRequestPreferences with the device key under request code 3. When that activity returns with
 * the same code, the request summary is rebuilt from the device settings read back from shared
 * preferences.
 */
package com.milerio.stdio.android.preference.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import app.common.AppUtils;
import app.config.stdio.StdIoPreferences;
import app.connection.HttpConfig;
import device.connection.DeviceSettings;

import com.milerio.android.bluescanner.full.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class HttpClientPreferences extends INetClientPreferences implements Preference.OnPreferenceChangeListener {

	/**
	 * Bound with a click listener only, so it opens the request screen instead of storing a value;
	 * its summary is written by updateRequestSummary.
	 */
	public Preference requestPage;
	public MultiSelectListPreference responseFormat;
	/**
	 * The keystore checkbox depends on the SSL checkbox, and the keystore file depends on the
	 * keystore checkbox, so Android disables each one while its parent is unchecked.
	 */
	public CheckBoxPreference sslEnabled, sslKeystoreEnabled;
	public EditTextPreference sslKeystoreFile;

	@Override
	public void addPreferences() {
		addPreferencesFromResource(R.xml.pref_http_client);
	}

	@Override
	public void loadPreferenceValues() {

		// Parent values (server address and port) are replayed first, then this screen's own
		// summaries.
		super.loadPreferenceValues();

		SharedPreferences sharedPrefs;
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (requestPage != null)
			updateRequestSummary();

		// Replaying the stored set through onPreferenceChange rebuilds the format summary and also
		// passes the set through saveValue again.
		if (responseFormat != null)
			onPreferenceChange(responseFormat,
					sharedPrefs.getStringSet("STDIO.RESPONSE_FORMAT", null));

		if (sslKeystoreFile != null)
			onPreferenceChange(sslKeystoreFile, sharedPrefs.getString("STDIO.SSL_KEYSTORE_FILE", null));
	}

	/**
	 * Reads this device's settings back from shared preferences and writes a one-line summary of
	 * the request method and its encoding options onto the request page. It runs at load and again
	 * after returning from the request screen.
	 */
	public final void updateRequestSummary()
	{
		if (requestPage != null)
		{
			String summary = null;
			
			// load current settings of this device
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			DeviceSettings settings = StdIoPreferences.readDevice(sharedPrefs);
			if (settings != null)
			{
				// The cast requires this device's data source settings to be an HttpConfig; any
				// other type throws ClassCastException.
				HttpConfig httpConfig = (HttpConfig) settings.datasourceSettings;
				
				switch (httpConfig.requestMethod)
				{
					case GET:
					{
						// texts for "dataEncoding"
						String dataEncodingValue = httpConfig.dataEncoding.toString();
						final String[] encodings = getResources().getStringArray(
								R.array.stdio_preferences_http_get_data_encoding_entries);
						final String[] encodingValues = getResources().getStringArray(
								R.array.stdio_preferences_http_get_data_encoding_entryValues);
						String dataEncoding = "";
						// Maps the stored encoding name to its display label by index, so the
						// entries and entryValues arrays must have the same length and order. The
						// loop stops at the first match because dataEncoding is then no longer
						// empty; with no match the label stays empty.
						for (int i=0; i<encodingValues.length && AppUtils.isEmptyString(dataEncoding); i++)
							if (encodingValues[i].equals(dataEncodingValue))
								dataEncoding = encodings[i];
						
						// summary of page
						String getFormat = getString(R.string.stdio_preferences_http_request_page_summary_get);
						String pageSummary = String.format(getFormat,
								httpConfig.requestMethod.toString(), dataEncoding);
						
						// additionally "charset" for text encoding
						if (httpConfig.dataEncoding.isText())
							summary = String.format(getString(R.string.stdio_preferences_http_request_page_summary_charset),
									httpConfig.getCharset());
						// For non-text encodings, summary is still null at this point; it is
						// passed with pageSummary to joinNonEmpty using a comma separator.
						summary = AppUtils.joinNonEmpty(new String[] { pageSummary, summary }, ", ");
						break;
					}
					case POST:
					{
						// summary of page
						String postFormat = getString(R.string.stdio_preferences_http_request_page_summary_post);
						summary = String.format(postFormat,
								httpConfig.requestMethod.toString(), httpConfig.getContentType());
						
						break;
					}
				}
				
				// If the method is neither GET nor POST, summary stays null and the page summary
				// is cleared.
				requestPage.setSummary(summary);
			}
			
			else
				log.error("Error updating data summary (cannot retrieve editor values).");
		}
	}
	
	/**
	 * Request code 3 must match the one used in onPreferenceClick. The result code is not checked,
	 * so the summary refreshes however the request screen was left.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// returning from the HTTP request settings
		if (requestCode == 3)
			updateRequestSummary();
	}


	/**
	 * Returning true lets Android also persist the new value. Returning false, as the
	 * keystore-file branch does on empty input, discards the edit.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {

		// Format Selection
		if (preference == responseFormat) {
			saveValue(preference.getKey(), value);

			@SuppressWarnings("unchecked")
			Set<String> selectedItems = (Set<String>) value;

			String summaryFormat = getResources().getString(
					R.string.stdio_preferences_http_response_format_summary);
			String[] formatValues = getResources().getStringArray(
					R.array.stdio_preferences_http_response_format_entries);
			String[] formatKeys = getResources().getStringArray(
					R.array.stdio_preferences_http_response_format_entryValues);

			// Comparing sizes treats a selection as complete when it holds as many items as there
			// are option keys; in that case the "complete" text is shown instead of a list.
			if (selectedItems.size() == formatKeys.length) {
				String summaryComplete = getResources().getString(
						R.string.stdio_preferences_http_response_format_complete);

				preference.setSummary(String.format(summaryFormat, summaryComplete));

			} else {
				List<String> selectedFormatValues = new ArrayList<String>();
				// Walks the options in resource order rather than set order. For example, keys a,
				// b, c with c and a selected yield the labels for a and then c.
				for (int i = 0; i < formatKeys.length; i++) {
					if (selectedItems.contains(formatKeys[i]))
						selectedFormatValues.add(formatValues[i]);
				}

				preference.setSummary(String.format(summaryFormat,
						TextUtils.join(", ", selectedFormatValues)));
			}
		}

		// SSL enabled
		else if (preference == sslEnabled)
		{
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
			// validateNotEmpty shows a toast before returning false.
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

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// Only the request page is handled here; any other clicked preference goes to the parent.
		if (preference.getKey().equals("STDIO.REQUEST_PAGE"))
		{
			Intent intent = new Intent(this, HttpRequestPreferences.class);
			intent.putExtra("PARAM_DEVICE_KEY", deviceKey);
			// Request code 3 ties this launch to the refresh in onActivityResult.
			startActivityForResult(intent, 3);
			return true;
		}
		
		else
			return super.onPreferenceClick(preference);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void findPreferences(Bundle savedInstanceState, PreferenceScreen preferencesScreen)
	{
		super.findPreferences(savedInstanceState, preferencesScreen);

		// requestPage gets a click listener and no change listener; the other preferences get
		// change listeners only.
		requestPage = bindPreference(preferencesScreen, "STDIO.REQUEST_PAGE", null, this);
		responseFormat = (MultiSelectListPreference) bindPreference(preferencesScreen,
				"STDIO.RESPONSE_FORMAT", this, null);
		sslEnabled = (CheckBoxPreference) bindPreference(preferencesScreen, "STDIO.SSL_ENABLED", this, null);
		sslKeystoreEnabled = (CheckBoxPreference) bindPreference(preferencesScreen, "STDIO.SSL_KEYSTORE_ENABLED", this, null);
		if (sslKeystoreEnabled != null)
			sslKeystoreEnabled.setDependency("STDIO.SSL_ENABLED");
		sslKeystoreFile = (EditTextPreference) bindPreference(preferencesScreen, "STDIO.SSL_KEYSTORE_FILE", this, null);
		if (sslKeystoreFile != null)
			sslKeystoreFile.setDependency("STDIO.SSL_KEYSTORE_ENABLED");
	}

}
