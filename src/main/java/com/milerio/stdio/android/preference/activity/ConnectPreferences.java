/*
 * Connection settings screen for one device, opened with a device key and a connection-type
 * ordinal in its intent. onCreate decodes both before the base creation runs. findPreferences then
 * binds the connect and reconnect fields, enables the timeout only for TCP clients and drops the
 * reconnect category for non-persistent types. onPreferenceChange validates numeric input, renders
 * summaries and saves accepted values under deviceKey. loadPreferenceValues replays the stored
 * values through it, so the summaries are filled when the screen opens.
 */
package com.milerio.stdio.android.preference.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import app.connection.ConnectionType;
import app.config.stdio.StdIoPreferences;

import com.milerio.android.bluescanner.full.R;

/**
 * <p>
 * Connection preferences panel.
 * </p>
 *
 * <p>
 * Preference keys handled are:
 *
 * <ul>
 * <li>{@code STDIO.CONNECT_ATTEMPTS}</li>
 * <li>{@code STDIO.CONNECT_TIMEOUT}</li>
 * <li>{@code STDIO.CONNECT_DELAY}</li>
 * <li>{@code STDIO.RECONNECT_ENABLED}</li>
 * <li>{@code STDIO.RECONNECT_ATTEMPTS}</li>
 * <li>{@code STDIO.RECONNECT_DELAY}</li>
 * </ul>
 *
 * </p>
 *
 */
public class ConnectPreferences extends PreferenceActivitySkeleton implements Preference.OnPreferenceChangeListener {

    /**
     * <p>
     * Device type.
     * </p>
     */
    public ConnectionType deviceType;

    /**
     * <p>
     * Device key (null if not passed with the intent).
     * </p>
     */
    public String deviceKey;

    /**
     * Reconnect switch; the attempts and delay fields below are made dependent on its key.
     */
    public CheckBoxPreference reconnectEnabled;
    public EditTextPreference connectAttempts;
    public EditTextPreference connectTimeout;
    public EditTextPreference connectDelay;
    /**
     * Reconnect category, looked up by key so it can be removed for non-persistent connection
     * types.
     */
    public Preference reconnectCategory;
    public EditTextPreference reconnectAttempts;
    public EditTextPreference reconnectDelay;

    @Override
    public void addPreferences() {
        addPreferencesFromResource(R.xml.pref_device_connect);
    }

    @Override
    public void loadPreferenceValues() {

        // Only the five text fields are replayed, not the reconnect checkbox. A stored value that
        // fails validation leaves that summary unset and is not written back, since the return
        // value is ignored here.
        SharedPreferences prefs = getPreferenceManager().getDefaultSharedPreferences(this);

        if (connectAttempts != null) {
            onPreferenceChange(connectAttempts, prefs.getString("STDIO.CONNECT_ATTEMPTS", null));
        }
        if (connectTimeout != null) {
            onPreferenceChange(connectTimeout, prefs.getString("STDIO.CONNECT_TIMEOUT", null));
        }
        if (connectDelay != null) {
            onPreferenceChange(connectDelay, prefs.getString("STDIO.CONNECT_DELAY", null));
        }

        if (reconnectAttempts != null) {
            onPreferenceChange(reconnectAttempts, prefs.getString("STDIO.RECONNECT_ATTEMPTS", null));
        }
        if (reconnectDelay != null) {
            onPreferenceChange(reconnectDelay, prefs.getString("STDIO.RECONNECT_DELAY", null));
        }
    }

    @Override
    public void onCreate(Bundle state) {
        /*
         * Read device key and device type passed by the caller
         */
        final Intent intent = getIntent();
        // getStringExtra returns null when the caller passed no key; saveValue then forwards that
        // null deviceKey to updateSetting.
        this.deviceKey = intent.getStringExtra("PARAM_DEVICE_KEY");

        final int ordinal = intent.getIntExtra("PARAM_DEVICE_TYPE", 0);
        // The type travels as an ordinal. A missing extra defaults to 0, the first ConnectionType
        // constant, and an ordinal outside values() throws ArrayIndexOutOfBoundsException.
        this.deviceType = ConnectionType.values()[ordinal];

        // Both fields are set before super.onCreate, so they already hold values while the base
        // class's creation steps run; findPreferences reads deviceType.
        super.onCreate(state);
    }

    @Override
    public void findPreferences(Bundle state, PreferenceScreen prefScreen) {
        /*
         * Number of attempts to establish connection
         */
        connectAttempts = (EditTextPreference)bindPreference(prefScreen, "STDIO.CONNECT_ATTEMPTS", this, null);

        /*
         * Timeout for connection attempts
         */
        connectTimeout = (EditTextPreference)bindPreference(prefScreen, "STDIO.CONNECT_TIMEOUT", this, null);
        if (connectTimeout != null) {
            // Timeout is editable only for TCP_CLIENT; for every other type it stays on screen but
            // disabled.
            connectTimeout.setEnabled(deviceType == ConnectionType.TCP_CLIENT);
        }

        /*
         * Wait period between two consecutive connection attempts
         */
        connectDelay = (EditTextPreference)bindPreference(prefScreen, "STDIO.CONNECT_DELAY", this, null);

        /*
         * Remove reconnect settings when connection type is non-persistent
         */
        reconnectCategory = getPreferenceScreen().findPreference("CATEGORY_RECONNECT");
        if (reconnectCategory != null) {
            // For non-persistent types the whole reconnect category is removed from the screen, so
            // the reconnect binds below may yield null and each is null-checked.
            if (deviceType.isNonPersistent()) {
                getPreferenceScreen().removePreference(reconnectCategory);
            }
        }

        reconnectEnabled = (CheckBoxPreference) bindPreference(prefScreen,
                "STDIO.RECONNECT_ENABLED",
                this,
                null);

        reconnectAttempts = (EditTextPreference)bindPreference(prefScreen, "STDIO.RECONNECT_ATTEMPTS", this, null);
        if (reconnectAttempts != null) {
            // setDependency disables this field while the reconnect checkbox is unchecked; the
            // delay field below uses the same key.
            reconnectAttempts.setDependency("STDIO.RECONNECT_ENABLED");
        }

        reconnectDelay = (EditTextPreference)bindPreference(prefScreen, "STDIO.RECONNECT_DELAY", this, null);
        if (reconnectDelay != null) {
            reconnectDelay.setDependency("STDIO.RECONNECT_ENABLED");
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Two separate if chains follow, and a preference matches at most one branch across both,
        // so valid is set at most once and stays true for the checkbox and for unknown
        // preferences. Returning false makes the framework reject the edit.
        boolean valid = true;

        if (preference == connectAttempts) { // Handle max. connect attempt settings
            // At least one attempt is required; for example "0" fails, nothing is saved and the
            // previous value stays.
            valid = validateIntRange(newValue, 1, Integer.MAX_VALUE);
            if (valid) {
                preference.setSummary((String)newValue);
                saveValue(preference.getKey(), newValue);
            }
        } else if (preference == connectTimeout) { // Handle connect timeout settings
            valid = validateIntRange(newValue, 0, Integer.MAX_VALUE);
            if (valid) {
                String stringValue = (String)newValue;
                // A zero timeout shows the default summary string instead of a millisecond figure,
                // while for example "1500" fills the milliseconds format string with "1500".
                if (stringValue.equals("0")) { //$NON-NLS-1$
                    preference.setSummary(String.format(getString(R.string.stdio_preferences_item_summary_default)));
                } else {
                    String summaryMillis = String.format(getString(R.string.stdio_preferences_item_summary_ms),
                        stringValue);
                    preference.setSummary(summaryMillis);
                }
                saveValue(preference.getKey(), newValue);
            }
        } else if (preference == connectDelay) { // Handle connect wait settings
            valid = validateIntRange(newValue, 0, Integer.MAX_VALUE);
            if (valid) {
                String stringValue = (String)newValue;
                preference.setSummary(app.common.AppUtils.formatMilliseconds(this, stringValue));
                saveValue(preference.getKey(), newValue);
            }
        }

        if (preference == reconnectEnabled) {
            // The checkbox value is saved exactly as given, with no validation.
            saveValue(preference.getKey(), newValue);
        } else if (preference == reconnectAttempts) { // Handle max reconnect attempt settings
            valid = validateIntRange(newValue, 1, Integer.MAX_VALUE);
            if (valid) {
                preference.setSummary((String)newValue);
                saveValue(preference.getKey(), newValue);
            }
        } else if (preference == reconnectDelay) { // Handle reconnect wait settings
            valid = validateIntRange(newValue, 0, Integer.MAX_VALUE);
            if (valid) {
                String stringValue = (String)newValue;
                preference.setSummary(app.common.AppUtils.formatMilliseconds(this, stringValue));
                saveValue(preference.getKey(), newValue);
            }
        }

        return valid;
    }

    /**
     * Writes through StdIoPreferences.updateSetting into the default SharedPreferences, passing
     * deviceKey from the intent along with the key and value.
     */
    public void saveValue(String key, Object value) {
        SharedPreferences prefs = getPreferenceManager().getDefaultSharedPreferences(this);
        StdIoPreferences.updateSetting(prefs, deviceKey, key, value);
    }
}
