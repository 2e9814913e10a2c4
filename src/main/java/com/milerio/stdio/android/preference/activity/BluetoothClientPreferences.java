/*
 * Bluetooth client settings screen built on DevicePreferences. It inflates its own preference XML
 * and binds the Bluetooth device picker and the insecure-RFCOMM checkbox after the base class has
 * bound its shared items. Changes to either are routed through saveValue into the per-device
 * settings. Changes to any other preference fall through to the base handler, so the device name
 * keeps its validation. On resume it refreshes the device list if the picker dialog is open.
 */
package com.milerio.stdio.android.preference.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.milerio.android.bluescanner.full.R;
import com.milerio.stdio.android.preference.BluetoothDevicePreference;

/**
 * <p>
 * Bluetooth client preferences activity.
 * </p>
 *
 * <p>
 * Preference keys handled are:
 *
 * <ul>
 * <li>{@code STDIO.BLUETOOTH_DEVICE}</li>
 * <li>{@code STDIO.RFCOMM_INSECURE}</li>
 * </ul>
 *
 * </p>
 *
 */
public class BluetoothClientPreferences extends DevicePreferences implements Preference.OnPreferenceChangeListener {

    public BluetoothDevicePreference bluetoothDevice;
    public CheckBoxPreference rfcommInsecure;

    @Override
    public void addPreferences() {
        addPreferencesFromResource(R.xml.pref_bluetooth_client);
    }

    @Override
    public void loadPreferenceValues() {
        super.loadPreferenceValues();

        SharedPreferences prefs = getPreferenceManager().getDefaultSharedPreferences(this);

        if (bluetoothDevice != null) {
            // Replays the stored device value through the change handler. This sets nothing
            // visible but writes the same value back through saveValue, under whatever deviceKey
            // the intent supplied.
            onPreferenceChange(bluetoothDevice, prefs.getString("STDIO.BLUETOOTH_DEVICE", null));
        }
    };

    @Override
    public void findPreferences(Bundle state, PreferenceScreen prefScreen) {
        super.findPreferences(state, prefScreen);

        this.bluetoothDevice = (BluetoothDevicePreference)bindPreference(prefScreen, "STDIO.BLUETOOTH_DEVICE", this, null);
        this.rfcommInsecure = (CheckBoxPreference)bindPreference(prefScreen, "STDIO.RFCOMM_INSECURE", this, null);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Both own preferences are matched by identity against the bound fields, saved without
        // validation and accepted by returning true.
        if (preference == bluetoothDevice) {
            saveValue(preference.getKey(), newValue);
        } else if (preference == rfcommInsecure) {
            saveValue(preference.getKey(), newValue);
        } else {
            return super.onPreferenceChange(preference, newValue);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh the device list while its dialog is showing
        if (bluetoothDevice.getDialog() != null) {
            // getDialog is non-null only while the picker's dialog is shown, so the list is
            // rebuilt only in that case, for example when returning to the screen with the dialog
            // still open.
            bluetoothDevice.refreshDeviceList();
        }
    }
}
