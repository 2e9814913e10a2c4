/*
 * Preference screen that loads the device preference XML. It then lets DatasourceStorage, backed
 * by a PreferenceStorage on this activity, set up the data source preferences on that screen.
 */
package com.milerio.android.getblue.device.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.milerio.android.getblue.device.DatasourceStorage;
import com.milerio.android.preference.PreferenceStorage;
import com.milerio.android.res.XmlResources;

public class GetBlueDevicePreference extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(XmlResources.devicePreferences);
		PreferenceStorage storage = new PreferenceStorage(this);
		// This runs after addPreferencesFromResource so that the screen it configures already
		// holds the loaded preferences.
		new DatasourceStorage(storage).setupPreferences(super.getPreferenceScreen());
	}
}
