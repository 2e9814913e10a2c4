/*
 * Data-assembly settings screen for one device, opened with a device key in its intent.
 * findPreferences binds a two-level tree of checkboxes and fields: the assembly switch enables the
 * size, timeout and delimiter switches, and each of those enables its own value fields.
 * onPreferenceChange validates values, sets summaries and saves accepted changes under deviceKey,
 * while loadPreferenceValues replays the stored text values through it. If the user backs out with
 * assembly on but no method selected, onBackPressed switches assembly off and saves that.
 */
package com.milerio.stdio.android.preference.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import app.config.stdio.StdIoPreferences;

import com.milerio.android.bluescanner.full.R;

/**
 * <p>
 * Data handling preferences panel.
 * </p>
 *
 * <p>
 * Preference keys handled are:
 *
 * <ul>
 * <li>{@code STDIO.DATA_ASSEMBLY_ENABLED}</li>
 * <li>{@code STDIO.DATA_SIZE_ENABLED}</li>
 * <li>{@code STDIO.DATA_SIZE}</li>
 * <li>{@code STDIO.DATA_TIMEOUT_ENABLED}</li>
 * <li>{@code STDIO.DATA_TIMEOUT}</li>
 * <li>{@code STDIO.DATA_DELIMITER_ENABLED}</li>
 * <li>{@code STDIO.DATA_DELIMITER}</li>
 * <li>{@code STDIO.DATA_INCLUDE_DELIMITER}</li>
 * </ul>
 *
 * </p>
 *
 */    
public class DataPreferences extends PreferenceActivitySkeleton implements Preference.OnPreferenceChangeListener {
    
    /**
     * <p>
     * Device key (null if not passed with the intent).
     * </p>
     */
    public String deviceKey;
    /**
     * Master switch; the three method switches depend on its key.
     */
    public CheckBoxPreference assemblyEnabled;
    public CheckBoxPreference sizeEnabled;
    public CheckBoxPreference timeoutEnabled;
    public CheckBoxPreference delimiterEnabled;
    public CheckBoxPreference includeDelimiter;
    /**
     * Unit size in bytes; must be at least 1.
     */
    public EditTextPreference size;
    /**
     * Inter-byte timeout; zero is allowed.
     */
    public EditTextPreference timeout;
    /**
     * Delimiter pattern; must not be empty.
     */
    public EditTextPreference delimiter;

    @Override
    public void addPreferences() {
        addPreferencesFromResource(R.xml.pref_device_data);
    }

    @Override
    public void loadPreferenceValues() {

        // Only the three text fields are replayed. Each call sets the summary and writes the value
        // back only if it passes validation, and the result is ignored.
        SharedPreferences prefs = getPreferenceManager().getDefaultSharedPreferences(this);

        if (size != null) {
            onPreferenceChange(size, prefs.getString("STDIO.DATA_SIZE", null));
        }
        if (timeout != null) {
            onPreferenceChange(timeout, prefs.getString("STDIO.DATA_TIMEOUT", null));
        }
        if (delimiter != null) {
            onPreferenceChange(delimiter, prefs.getString("STDIO.DATA_DELIMITER", null));
        }
    }

    @Override
    public void onBackPressed() {

        // If no assembly unit is active, disable assembling
        if (assemblyEnabled.isChecked() && !sizeEnabled.isChecked() && !timeoutEnabled.isChecked()
                && !delimiterEnabled.isChecked()) {
            // For example, assembly on with size, timeout and delimiter all off turns assembly off
            // and saves false. Leaving the screen this way therefore does not store assembly as on
            // with no method selected.
            assemblyEnabled.setChecked(false);
            saveValue(assemblyEnabled.getKey(), Boolean.valueOf(false));
        }
        // The correction is saved before the base back handling closes the screen.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle state) {
        final Intent intent = getIntent();
        // Read before super.onCreate; it is null when the caller passed no key, and saveValue then
        // forwards that null.
        this.deviceKey = intent.getStringExtra("PARAM_DEVICE_KEY");

        super.onCreate(state);
    }

    @Override
    public void findPreferences(Bundle state, PreferenceScreen prefScreen) {
        /*
         * Enable data assembly units
         */
        assemblyEnabled = (CheckBoxPreference)bindPreference(prefScreen, "STDIO.DATA_ASSEMBLY_ENABLED", this, null);

        /*
         * Enable size assembly details
         */
        sizeEnabled = (CheckBoxPreference)bindPreference(prefScreen, "STDIO.DATA_SIZE_ENABLED", this, null);
        if (sizeEnabled != null) {
            // setDependency disables the size switch while assembly is unchecked; the same pattern
            // below builds the rest of the tree.
            sizeEnabled.setDependency("STDIO.DATA_ASSEMBLY_ENABLED");
        }

        /*
         * Size of output units
         */
        size = (EditTextPreference)bindPreference(prefScreen, "STDIO.DATA_SIZE", this, null);
        if (size != null) {
            // The size field follows its own switch, one level below the assembly switch.
            size.setDependency("STDIO.DATA_SIZE_ENABLED");
        }

        /*
         * Enable inter-byte timeout assembly details
         */
        timeoutEnabled = (CheckBoxPreference)bindPreference(prefScreen,
                "STDIO.DATA_TIMEOUT_ENABLED",
                this,
                null);
        if (timeoutEnabled != null) {
            timeoutEnabled.setDependency("STDIO.DATA_ASSEMBLY_ENABLED");
        }

        /*
         * Inter-byte timeout
         */
        timeout = (EditTextPreference)bindPreference(prefScreen, "STDIO.DATA_TIMEOUT", this, null);
        if (timeout != null) {
            timeout.setDependency("STDIO.DATA_TIMEOUT_ENABLED");
        }

        /*
         * Enable delimiter assembly details
         */
        delimiterEnabled = (CheckBoxPreference)bindPreference(prefScreen, "STDIO.DATA_DELIMITER_ENABLED", this, null);
        if (delimiterEnabled != null) {
            delimiterEnabled.setDependency("STDIO.DATA_ASSEMBLY_ENABLED");
        }

        /*
         * Delimiter pattern
         */
        delimiter = (EditTextPreference)bindPreference(prefScreen, "STDIO.DATA_DELIMITER", this, null);
        if (delimiter != null) {
            delimiter.setDependency("STDIO.DATA_DELIMITER_ENABLED");
        }

        /*
         * Enable pattern inclusion in delimiter
         */
        includeDelimiter = (CheckBoxPreference)bindPreference(prefScreen,
                "STDIO.DATA_INCLUDE_DELIMITER",
                this,
                null);
        if (includeDelimiter != null) {
            // Both the delimiter pattern and this inclusion flag depend on the delimiter switch.
            includeDelimiter.setDependency("STDIO.DATA_DELIMITER_ENABLED");
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Checkbox branches save without validation. Value branches save only when validation
        // passes, and a false return makes the framework reject the edit.
        boolean valid = true;

        if (preference == assemblyEnabled) {

            saveValue(preference.getKey(), newValue);
        } else if (preference == sizeEnabled) {

            saveValue(preference.getKey(), newValue);
        } else if (preference == size) { // Handle size settings
            valid = validateIntRange(newValue, 1, Integer.MAX_VALUE);
            if (valid) {
                String stringValue = (String)newValue;
                // For example "512" fills the bytes summary string with "512".
                preference.setSummary(String.format(getString(R.string.stdio_preferences_item_summary_bytes), stringValue));
                saveValue(preference.getKey(), newValue);
            }
        } else if (preference == timeoutEnabled) {

            saveValue(preference.getKey(), newValue);
        } else if (preference == timeout) {// Handle inter-byte timeout settings
            valid = validateIntRange(newValue, 0, Integer.MAX_VALUE);
            if (valid) {
                String stringValue = (String)newValue;
                preference.setSummary(app.common.AppUtils.formatMilliseconds(this, stringValue));
                saveValue(preference.getKey(), newValue);
            }
        } else if (preference == delimiterEnabled) {

            saveValue(preference.getKey(), newValue);
        } else if (preference == delimiter) { // Handle delimiter settings
            // An empty delimiter is rejected and the previous pattern stays.
            valid = validateNotEmpty(newValue);
            if (valid) {
                String stringValue = (String)newValue;
                preference.setSummary(stringValue);
                saveValue(preference.getKey(), newValue);
            }
        } else if (preference == includeDelimiter) { // Handle include delimiter
                                                     // settings

            saveValue(preference.getKey(), newValue);
        }

        return valid;
    }

    /**
     * Same route as the other screens: the default SharedPreferences plus deviceKey go into
     * StdIoPreferences.updateSetting.
     */
    public void saveValue(String key, Object value) {
        SharedPreferences prefs = getPreferenceManager().getDefaultSharedPreferences(this);
        StdIoPreferences.updateSetting(prefs, deviceKey, key, value);
    }
}
