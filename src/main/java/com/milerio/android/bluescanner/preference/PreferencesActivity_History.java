/*
 * Settings screen for scan-history options. customizePreferences binds the history preferences
 * and, for most of them, pushes the current configured value through onPreferenceChange so that
 * summaries show stored values on open. Later edits take the same path, where values are checked
 * before they are accepted. A response-timeout edit also updates the session's ScanActionEditor.
 * Clicks open the history viewer or, after a confirmation dialog, trim the stored records.
 */
package com.milerio.android.bluescanner.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import app.common.AppUtils;
import app.config.AppConfig;
import app.history.store.RecordManager;
import app.scanner.settings.BluescannerPreferences;
import c.d.a.f.editor.ScanActionEditor;

import com.milerio.android.activity.CommonPreferences;
import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.historyview.HistoryViewActivity;

public class PreferencesActivity_History extends CommonPreferences {

    /**
     * Set once in the constructor from the AppConfig singleton; supplies current values, the
     * session editor and the database used for clearing.
     */
    public AppConfig settings;

    /** Default constructor */
    public PreferencesActivity_History() {
        super(R.xml.preferences_history);
        this.settings = AppConfig.getInstance();
    }

    @Override
    public void customizePreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {
        // No summary is seeded for this key or for the clear key; both keys are acted on in
        // onPreferenceClick.
        this.bindPreference(preferenceScreen, BluescannerPreferences.HISTORY_ACTIVITY_KEY, true, false);
        this.onPreferenceChange(this.bindPreference(preferenceScreen, BluescannerPreferences.HISTORY_SIZE_KEY, false, true), this.settings.getHistorySize());
        this.bindPreference(preferenceScreen, BluescannerPreferences.HISTORY_CLEAR_KEY, true, false);

        // The summary is seeded from the configured timeout only when a preference comes back.
        Preference hp = this.bindPreference(preferenceScreen, BluescannerPreferences.HISTORY_RESPONSE_TIMEOUT_KEY, false, this, true, this, false);
        if (hp != null) {
            this.onPreferenceChange(hp, this.settings.getHistoryResponseTimeout());
        }

        // This preference is only looked up, not bound. onPreferenceChange has no branch for this
        // key, so the stored flag, or the boolean resource given as its alternative, goes to the
        // superclass handler.
        hp = preferenceScreen.findPreference(BluescannerPreferences.HISTORY_RESPONSE_REQUIRED_KEY);
        if (hp != null) {
            onPreferenceChange(hp, this.settings.preferences.getBooleanOrResource(
                    BluescannerPreferences.HISTORY_RESPONSE_REQUIRED_KEY, R.bool.bluescanner_preferences_HISTORY_RESPONSE_REQUIRED).booleanValue());
        }

        hp = this.bindPreference(preferenceScreen, BluescannerPreferences.HISTORY_MAX_UNSENT_KEY, false, this, true, this, false);
        if (hp != null) {
            this.onPreferenceChange(hp, this.settings.getHistoryMaxUnsent());
        }

        hp = this.bindPreference(preferenceScreen, BluescannerPreferences.SEND_ERRORS_MAX_KEY, false, this, true, this, false);
        if (hp != null) {
            this.onPreferenceChange(hp, this.settings.getSendErrorsMax());
        }

        hp = this.bindPreference(preferenceScreen, BluescannerPreferences.OFFLINE_RETRY_INTERVAL_KEY, false, true);
        this.onPreferenceChange(hp, this.settings.preferences.getIntegerOrResource(
                BluescannerPreferences.OFFLINE_RETRY_INTERVAL_KEY, R.integer.bluescanner_preferences_OFFLINE_RETRY_INTERVAL).intValue());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Stays true unless a validating branch fails; returning false makes the Preference
        // framework reject the new value.
        boolean res = true;

        String key = preference.getKey();
        if (BluescannerPreferences.HISTORY_SIZE_KEY.equals(key)) {

            if (res = this.validateNonZero(newValue)) {
                preference.setSummary(this.getString(R.string.bluescanner_preferences_history_size_summary, newValue));

            }

        } else if (BluescannerPreferences.HISTORY_MAX_UNSENT_KEY.equals(key)) {

            if (res = this.validateNotEmpty(newValue)) {
                // Converts the value to an int, with a resource integer supplied as the
                // alternative. The number only picks the summary text: "0" gives the unlimited
                // text, and "25" gives the counted text formatted with 25.
                int maxUnsent = AppUtils.toIntegerOr(newValue,
                        this.getResources().getInteger(R.integer.bluescanner_preferences_SEND_ERRORS_MAX)).intValue();

                if(maxUnsent == 0){
                    preference.setSummary(this.getString(R.string.bluescanner_preferences_history_max_unsent_summary_unlimited));
                }else {
                    preference.setSummary(this.getString(R.string.bluescanner_preferences_history_max_unsent_summary, newValue));
                }
            }

        } else if (BluescannerPreferences.SEND_ERRORS_MAX_KEY.equals(key)) {

            if (res = this.validateNotEmpty(newValue)) {
                preference.setSummary(this.getString(R.string.bluescanner_preferences_history_send_errors_max_summary, newValue));
            }

        } else if (BluescannerPreferences.HISTORY_RESPONSE_TIMEOUT_KEY.equals(key)) {

            if (res = this.validateNonZero(newValue)) {
                preference.setSummary(this.getString(R.string.bluescanner_preferences_history_response_timeout_summary, newValue));

                int timeout = AppUtils.toIntegerOr(newValue,
                        this.getResources().getInteger(R.integer.stdio_preferences_DEFAULT_DATA_TIMEOUT)).intValue();
                
                ScanActionEditor sae = this.settings.getSession();
                // Nothing changes unless the session item needs data assembly. With size or
                // delimiter assembly on, the editor is enabled and its limit is set to the
                // timeout. Otherwise, when a data timeout is on and is at least the new timeout,
                // the limit becomes 100 below the timeout but never under 100. For example, a
                // timeout of 500 with a data timeout of 600 gives 400, and a timeout of 150 gives
                // 100.
                if (sae.item.needsDataAssembly()) {
                    
                    if (sae.item.dataSizeEnabled
                            || sae.item.dataDelimiterEnabled) {
                        
                        sae.setEnabled(true);
                        sae.setLimit(timeout);
                        
                    } else if (sae.item.dataTimeoutEnabled && sae.item.dataTimeout >= timeout) {
                        
                        sae.setLimit(Math.max(timeout - 100, 100));
                    }
                }                
            }

        } else if (BluescannerPreferences.OFFLINE_RETRY_INTERVAL_KEY.equals(key)) {

            if (res = this.validateNonZero(newValue)) {
                preference.setSummary(this.getString(R.string.bluescanner_preferences_offline_retry_interval_summary, newValue));
            }
        } else {
            // The superclass result is ignored, so keys not listed here are always accepted.
            super.onPreferenceChange(preference, newValue);
        }

        return res;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean rc = true;
        String preferenceKey = preference.getKey();

        if (BluescannerPreferences.HISTORY_ACTIVITY_KEY.equals(preferenceKey)) {
            this.startActivity(new Intent(this, HistoryViewActivity.class));
        } else if (BluescannerPreferences.HISTORY_CLEAR_KEY.equals(preferenceKey)) {
            
            // Records are cleared only from the OK button; Cancel leaves them as they are.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.fragment_history_view__dlgDeleteItems_title));
            builder.setMessage(this.getString(R.string.fragment_history_view__dlgDeleteAllItems_message));
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A RecordManager is built on the configured database when OK is pressed.
                    // trimRecords is called with 0, and the success toast appears only if the data
                    // DAO then counts zero rows; otherwise no message is shown.
                    RecordManager manager = new RecordManager(settings.getDatabase());
                    manager.trimRecords(0, false);
                    if (manager.dataDao.count() == 0) {
                        Toast.makeText(PreferencesActivity_History.this, 
                        			   R.string.bluescanner_preferences_history_clear_notify_success, 
                        			   Toast.LENGTH_SHORT).show();
                    }
                }
            });
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.show();
            
        } else {
            // Other keys go to the superclass, whose result is returned.
            rc = super.onPreferenceClick(preference);
        }
        return rc;
    }
}
