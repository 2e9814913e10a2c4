/*
 * Bluetooth server settings screen on top of DevicePreferences. It inflates its own XML and binds
 * the service name field after the base preferences. The entered name is shown as the field's
 * summary and saved into the per-device settings through saveValue. Every other preference is
 * delegated to the base handler, which covers the device name.
 */
package com.milerio.stdio.android.preference.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.milerio.android.bluescanner.full.R;

/**
 * <p>
 * Bluetooth server preferences activity.
 * </p>
 *
 * <p>
 * Preference keys handled are:
 *
 * <ul>
 * <li>{@code STDIO.SERVICE_NAME}</li>
 * </ul>
 *
 * </p>
 *
 */
public class BluetoothServerPreferences extends DevicePreferences {

    public EditTextPreference serviceName;

    @Override
    public void addPreferences() {
        addPreferencesFromResource(R.xml.pref_bluetooth_server);
    }

    @Override
    public void loadPreferenceValues() {
        super.loadPreferenceValues();

        SharedPreferences prefs = getPreferenceManager().getDefaultSharedPreferences(this);

        if (serviceName != null) {
            // Feeds the stored service name through onPreferenceChange so the summary shows it
            // when the screen opens; this also writes the same value back.
            onPreferenceChange(serviceName, prefs.getString("STDIO.SERVICE_NAME", null));
        }
    };

    @Override
    public void findPreferences(Bundle state, PreferenceScreen prefScreen) {
        super.findPreferences(state, prefScreen);

        this.serviceName = (EditTextPreference)bindPreference(prefScreen, "STDIO.SERVICE_NAME", this, null);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean valid = true;

        // The service name is accepted as entered, with no emptiness or range check, so valid
        // stays true on this branch.
        if (preference == serviceName) {
            preference.setSummary((String)newValue);
            saveValue(preference.getKey(), newValue);
        } else {
            return super.onPreferenceChange(preference, newValue);
        }

        return valid;
    }

}
