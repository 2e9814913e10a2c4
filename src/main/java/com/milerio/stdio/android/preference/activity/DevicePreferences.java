/*
 * Base settings screen for a device, extended by the Bluetooth client and server screens. Those
 * inflate their XML in addPreferences and chain to findPreferences, loadPreferenceValues and
 * onPreferenceChange here. This class binds the device name field and two page buttons, validates
 * and saves the name, and on a click opens DataPreferences or ConnectPreferences with the device
 * key, using request codes 1 and 2. When those return, onActivityResult rebuilds the matching page
 * summary from the device settings currently in SharedPreferences. All writes go through
 * saveValue, which forwards deviceKey to StdIoPreferences.updateSetting.
 */
package com.milerio.stdio.android.preference.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import app.log.Logger;
import app.log.LogManager;
import device.connection.DeviceSettings;
import app.connection.ConnectionType;
import app.config.stdio.StdIoPreferences;

import com.milerio.android.bluescanner.full.R;

/**
 * <p>
 * Base device preferences activity.
 * </p>
 *
 * <p>
 * Preference keys handled are:
 *
 * <ul>
 * <li>{@code STDIO.DEVICE_NAME}</li>
 * <li>{@code STDIO.DATA_PAGE}</li>
 * <li>{@code STDIO.CONNECT_PAGE}</li>
 * </ul>
 *
 * </p>
 *
 */
public class DevicePreferences extends PreferenceActivitySkeleton implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    /**
     * Shared logger, used when a page summary cannot be built.
     */
    public static final Logger log = LogManager.getLogger("StdIO");

    /**
     * <p>
     * Device key (null if not passed with the intent).
     * </p>
     */
    public String deviceKey;

    public EditTextPreference deviceName;
    /**
     * Page buttons, bound with a click listener in the last argument instead of a change listener.
     */
    public Preference connectPage;
    public Preference dataPage;

    @Override
    public void addPreferences() {
        // Intentionally empty!
        // Overridden by subclasses
    };

    @Override
    public void onCreate(Bundle state) {
        // Unlike the child pages, the key is read after super.onCreate, so this method has not
        // assigned it yet while the base creation steps run.
        super.onCreate(state);

        /*
         * Reads device key (or null if not passed)
         */
        if (getIntent().hasExtra("PARAM_DEVICE_KEY")) {
            deviceKey = getIntent().getStringExtra("PARAM_DEVICE_KEY");
        } else {
            deviceKey = null;
        }
    }

    @Override
    public void findPreferences(Bundle state, PreferenceScreen prefScreen) {
        /*
         * Device name preference
         */
        deviceName = (EditTextPreference)bindPreference(prefScreen, "STDIO.DEVICE_NAME", this, null);

        /*
         * Page button for all data related preferences
         */
        dataPage = bindPreference(prefScreen, "STDIO.DATA_PAGE", null, this);

        /*
         * Page button for all connection related preferences
         */
        connectPage = bindPreference(prefScreen, "STDIO.CONNECT_PAGE", null, this);
    }

    @Override
    public void loadPreferenceValues() {
        SharedPreferences prefs = getPreferenceManager().getDefaultSharedPreferences(this);

        if (deviceName != null) {
            // Replays the stored name through validation, so an empty stored name leaves the
            // summary unset. The page summaries are built from the whole device settings object
            // instead of from single keys.
            onPreferenceChange(deviceName, prefs.getString("STDIO.DEVICE_NAME", null));
        }
        if (dataPage != null) {
            updateDataSummary();
        }
        if (connectPage != null) {
            updateConnectSummary();
        }
    };

    public final void updateConnectSummary() {
        if (connectPage != null) {

            /*
             * Build editor summary from current editor state (in prefs).
             */
            SharedPreferences prefs = getPreferenceManager().getDefaultSharedPreferences(this);
            // readDevice takes only the preferences, not deviceKey, so the summary reflects the
            // device settings currently held in the default preferences.
            DeviceSettings editor = StdIoPreferences.readDevice(prefs);

            // A null result logs an error and leaves the previous summary in place.
            if (editor != null) {
                /*
                 * Join the connect attempts/delay summary and the connect
                 * details with " | "
                 */
                //@formatter:off
                String summary = app.common.AppUtils.joinNonEmpty(new String[] {
                       String.format(
                           getString(R.string.stdio_preferences_device_connect_summary),
                           Integer.toString(editor.connectAttempts),
                           app.common.AppUtils.formatMilliseconds(this, Integer.toString(editor.connectDelay))),
                        app.common.AppUtils.getReconnectSummary(this, editor),
                    },
                " | ");
                //@formatter:on

                connectPage.setSummary(summary);
            } else {
                log.error("Error updating connect summary (cannot retrieve editor values).");
            }
        }
    }

    public final void updateDataSummary() {
        if (dataPage != null) {

            /*
             * Build editor summary from current editor state (in prefs).
             */
            SharedPreferences prefs = getPreferenceManager().getDefaultSharedPreferences(this);
            DeviceSettings editor = StdIoPreferences.readDevice(prefs);

            if (editor != null) {
                // The data summary text comes entirely from AppUtils.getDataSummary applied to the
                // settings object.
                final String summary = app.common.AppUtils.getDataSummary(this, editor);
                dataPage.setSummary(summary);
            } else {
                log.error("Error updating data summary (cannot retrieve editor values).");
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean valid = true;

        /*
         * Handle device name changes (empty name not allowed)
         */
        if (preference == deviceName) {
            // Empty names are rejected: false is returned, so the framework keeps the old name and
            // nothing is saved.
            valid = validateNotEmpty(newValue);
            if (valid) {
                String stringValue = (String)newValue;
                preference.setSummary(stringValue);
                saveValue(preference.getKey(), newValue);
            }
        }
        // Preferences other than the name return true without saving, which is what subclasses get
        // when they delegate their unknown preferences here.
        return valid;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final String key = preference.getKey();
        // Dispatch is by key string, so only the two page buttons are handled; any other clicked
        // preference returns false and is left to default handling.
        if (key.equals("STDIO.DATA_PAGE")) {
            Intent intent = new Intent(this, DataPreferences.class);
            intent.putExtra("PARAM_DEVICE_KEY", deviceKey);

            startActivityForResult(intent, 1);

            return true;
        } else if (key.equals("STDIO.CONNECT_PAGE")) {

            /*
             * Read current editor type
             */
            final ConnectionType deviceType = StdIoPreferences.readDeviceType(this);
            // The device type is read from the stored preferences. If none is found nothing opens,
            // but the click is still reported as handled.
            if (deviceType != null) {
                /*
                 * Start the connection activity for the device type
                 */
                Intent intent = new Intent(this, ConnectPreferences.class);
                intent.putExtra("PARAM_DEVICE_KEY", deviceKey);
                // The type travels as its ordinal, which ConnectPreferences turns back into a
                // ConnectionType via values()[ordinal].
                intent.putExtra("PARAM_DEVICE_TYPE", deviceType.ordinal());

                startActivityForResult(intent, 2);
            }

            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Summaries are refreshed for either request code whatever the result code, so changes the
        // child page saved show even if it finished without a result.
        if (requestCode == 1) {
            updateDataSummary();
        } else if (requestCode == 2) {
            updateConnectSummary();
        }
    }

    public void saveValue(String key, Object value) {
        final SharedPreferences prefs = getPreferenceManager().getDefaultSharedPreferences(this);
        // deviceKey is null when the intent carried no key, and that null is passed on as it is.
        StdIoPreferences.updateSetting(prefs, deviceKey, key, value);
    }

}
