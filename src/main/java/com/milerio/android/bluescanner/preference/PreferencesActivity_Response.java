/*
 * Settings screen for how responses are shown. customizePreferences binds the preferences and
 * seeds their summaries through onPreferenceChange; the select-mode preference also enables or
 * disables four dependent preferences. The dependents are stored in fields and bound before the
 * select preference is seeded, so that first seeding already sets their enabled state. Later edits
 * repeat the same path.
 */
package com.milerio.android.bluescanner.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import app.config.AppConfig;
import app.scanner.settings.BluescannerPreferences;

import com.milerio.android.activity.CommonPreferences;
import com.milerio.android.bluescanner.full.R;

public class PreferencesActivity_Response extends CommonPreferences {

    public AppConfig settings;

    /**
     * Set in customizePreferences. The select-mode branch of onPreferenceChange toggles all four,
     * skipping any that are still null.
     */
    public Preference dependentPref;
	public Preference notAfterPref;
	public Preference disallowClosePref;
	public Preference showForPref;
	
	public PreferencesActivity_Response() {
		super(R.xml.preferences_response);
        this.settings = AppConfig.getInstance();
	}

    @Override
    public void customizePreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {
        this.dependentPref = this.bindPreference(preferenceScreen,
                BluescannerPreferences.SHOW_RESPONSE_KEY, false, true);

        this.notAfterPref = this.bindPreference(preferenceScreen, 
        		BluescannerPreferences.HISTORY_RESPONSE_NOT_AFTER_S_KEY, false, true);
        this.onPreferenceChange(this.notAfterPref, this.settings.getHistoryResponseNotAfterS());
        
        this.showForPref = this.bindPreference(preferenceScreen, 
        		BluescannerPreferences.SHOW_RESPONSE_FOR_S_KEY, false, true);
        // Uses the stored show-for seconds, or its integer resource alternative.
        this.onPreferenceChange(this.showForPref, this.settings.preferences.getIntegerOrResource(
        		BluescannerPreferences.SHOW_RESPONSE_FOR_S_KEY, R.integer.bluescanner_preferences_SHOW_RESPONSE_FOR_S).intValue());
        
        this.disallowClosePref = this.bindPreference(preferenceScreen, 
        		BluescannerPreferences.DISALLOW_CLOSE_FOR_S_KEY, false, true);
        this.onPreferenceChange(this.disallowClosePref, this.settings.preferences.getIntegerOrResource(
        		BluescannerPreferences.DISALLOW_CLOSE_FOR_S_KEY, R.integer.bluescanner_preferences_DISALLOW_CLOSE_FOR_S).intValue());

        // Seeded only after the four dependent fields are assigned, since its branch enables or
        // disables them.
        Preference selectHistoryPref = this.bindPreference(preferenceScreen, 
        		BluescannerPreferences.SHOW_RESPONSE_SELECT_KEY, false, this, true, this, false);
        if (selectHistoryPref != null) {
            // The stored mode string, or the string resource default, seeds both the summary and
            // the dependents' enabled state.
            this.onPreferenceChange(selectHistoryPref, this.settings.preferences.getStringOrResource(BluescannerPreferences.SHOW_RESPONSE_SELECT_KEY,
                    R.string.bluescanner_preferences_show_response_select_entryValues_default));
        }
        
        this.bindPreference(preferenceScreen, BluescannerPreferences.RESPONSE_CUSTOM_DISPLAY_KEY, false, true);						
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean res = true;

        String key = preference.getKey();        
        if (BluescannerPreferences.SHOW_RESPONSE_SELECT_KEY.equals(key)) {
           
        	// A null value is treated as an empty string before the prompt mode is parsed.
        	String showMode = newValue != null ? newValue.toString() : "";
        	
        	boolean dependentsEnabled;
            // NEVER disables the dependents. ALWAYS and ON_ERROR enable them, each with its own
            // summary. Any mode not listed falls to the ALWAYS summary and also enables them.
            switch (AppConfig.parsePromptMode(showMode)) {
            case NEVER:
            	dependentsEnabled = false;
            	preference.setSummary(R.string.bluescanner_preferences_show_response_select_summary_never);
            	break;
            case ALWAYS:
            default:
            	dependentsEnabled = true;
                preference.setSummary(R.string.bluescanner_preferences_show_response_select_summary_always);
                break;
            case ON_ERROR:
            	dependentsEnabled = true;
                preference.setSummary(R.string.bluescanner_preferences_show_response_select_summary_on_error);
                break;
            }
            
            // The fields stay null until bound, hence the checks.
            if (this.dependentPref != null) {
            	this.dependentPref.setEnabled(dependentsEnabled);
            }
            
            if (this.notAfterPref != null) {
            	this.notAfterPref.setEnabled(dependentsEnabled);
            }
            if (this.disallowClosePref != null) {
            	this.disallowClosePref.setEnabled(dependentsEnabled);
            }
            if (this.showForPref != null) {
            	this.showForPref.setEnabled(dependentsEnabled);
            }
            
        } else if (BluescannerPreferences.HISTORY_RESPONSE_NOT_AFTER_S_KEY.equals(key)) {

            // Response-not-after needs a non-zero value, while the two duration preferences below
            // only need a non-empty one. A failed check returns false, and the value is rejected.
            if (res = this.validateNonZero(newValue)) {
                preference.setSummary(this.getString(R.string.bluescanner_preferences_history_response_not_after_summary, newValue));
            }
                
        } else if (BluescannerPreferences.SHOW_RESPONSE_FOR_S_KEY.equals(key)) {
            
            if (res = this.validateNotEmpty(newValue)) {
                preference.setSummary(this.getString(R.string.bluescanner_preferences_show_response_for_summary, newValue));
            }
        } else if (BluescannerPreferences.DISALLOW_CLOSE_FOR_S_KEY.equals(key)) {

            if (res = this.validateNotEmpty(newValue)) {
                preference.setSummary(this.getString(R.string.bluescanner_preferences_disallow_close_for_summary, newValue));
            }
        } else {
            // Other keys go to the superclass; its result is ignored and the change is accepted.
            super.onPreferenceChange(preference, newValue);
        }
        return res;
    }
}
