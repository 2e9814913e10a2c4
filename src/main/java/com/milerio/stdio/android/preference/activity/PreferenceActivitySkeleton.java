/*
 * Base preference activity that fixes the setup order for every settings screen. onCreate inflates
 * the XML through addPreferences, then findPreferences looks up and wires the widgets, then
 * loadPreferenceValues pushes stored values into them. Subclasses supply these three steps and use
 * bindPreference together with two validators, which show a short toast when they reject input.
 */
package com.milerio.stdio.android.preference.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import app.common.AppUtils;

import com.milerio.android.bluescanner.full.R;

public abstract class PreferenceActivitySkeleton extends PreferenceActivity {
	
	/**
	 * Finds a preference on the screen and registers the given listeners on it.
	 */
	public Preference bindPreference(PreferenceScreen fromPref, String prefId,
			Preference.OnPreferenceChangeListener onPreferenceChangeListener,
			Preference.OnPreferenceClickListener onPrefClickLIstener) {
		
		// Returns null when the key is not on the screen, which is why callers null-check the
		// bound fields.
		Preference findPreference = fromPref.findPreference(prefId);
		if (findPreference != null) {
			// Only non-null listeners are set, so passing null leaves that kind of listener
			// untouched.
			if (onPrefClickLIstener != null)
				findPreference.setOnPreferenceClickListener(onPrefClickLIstener);

			if (onPreferenceChangeListener != null)
				findPreference.setOnPreferenceChangeListener(onPreferenceChangeListener);
		}

		return findPreference;
	}

	public abstract void addPreferences();

	public abstract void loadPreferenceValues();

	public abstract void findPreferences(Bundle savedInstanceState, PreferenceScreen preferencesScreen);

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		
		// The framework's onCreate must run before the screen can be inflated.
		super.onCreate(savedInstanceState);
		
		// add preferences for screen
		addPreferences();
		
		// bind preferences from the preferences screen
		findPreferences(savedInstanceState, getPreferenceScreen());
		
		// load initial values of preferences
		loadPreferenceValues();
		
	}

	public boolean validateNotEmpty(Object value) {
		boolean result = true;
		// The value must be a String or null; any other type throws ClassCastException.
		if (AppUtils.isEmptyString((String) value)) {
			
			Toast.makeText(
					this, 
					getString(R.string.stdio_preferences_toast_text_empty), 
					Toast.LENGTH_SHORT
				).show();
			
			result = false;
		}
		
		return result;
	}

	public boolean validateIntRange(Object value, int min, int max) {
		// Empty input gets only the empty-value toast, never the invalid-value toast as well.
		boolean result = validateNotEmpty(value);
		if (result) {
			String s = (String) value;
			try {
				// Integer.parseInt rejects spaces, decimals and values beyond int range. For
				// example, "65536" parses but fails a 1 to 65535 range, and the toast then shows
				// that text.
				int i = Integer.parseInt(s);
				result = (i >= min && i <= max);

			} catch (NumberFormatException e) {
				result = false;
			}

			if (!result) {				
				Toast.makeText(
						this, 
						String.format(getString(R.string.stdio_preferences_toast_text_invalid), s), 
						Toast.LENGTH_SHORT
					).show();
			}
		}

		return result;
	}
	

}
