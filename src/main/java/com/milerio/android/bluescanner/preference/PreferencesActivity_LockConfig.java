/*
 * Screen holding the configuration-lock checkbox. Its checked state never follows a plain toggle:
 * onPreferenceChange refuses the toggle, a click opens a PasswordConfigDialog instead, and
 * onResult sets the box from the dialog's outcome. onStart reattaches an existing dialog, and
 * onDestroy detaches its listener.
 */
package com.milerio.android.bluescanner.preference;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import app.config.LockConfig;
import app.scanner.settings.BluescannerPreferences;
import app.scanner.settings.PasswordConfigDialog;

import com.milerio.android.activity.CommonPreferences;
import com.milerio.android.bluescanner.full.R;

import java.io.Serializable;

public class PreferencesActivity_LockConfig extends CommonPreferences implements PasswordConfigDialog.PasswordConfigListener {

	/**
	 * A password prompt comes first when the lock is on, unless the host is a PreferencesActivity
	 * and settings locking is also on; in that case the screen opens directly.
	 */
	public static void launch(Activity host) {
		Intent intent = new Intent(host, PreferencesActivity_LockConfig.class);
	    
		boolean locked = LockConfig.getInstance().isLocked();
		if (locked && host instanceof PreferencesActivity) {
			locked = LockConfig.getInstance().isSettingsLocked() ? false : true;
		}
		
        if (locked) {
        	PasswordConfigDialog.showPromptForIntent(host, intent);        	
        } else {
        	host.startActivity(intent);
        }
	}
		
	public CheckBoxPreference lockCheckBox;	
	public PasswordConfigDialog passwordDialog = null;
	
	/** Default constructor */
	public PreferencesActivity_LockConfig() {
		super(R.xml.preferences_lock_config);
	}
	
	public final boolean isLocked() {		
		return LockConfig.getInstance().isLocked();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.passwordDialog != null) {
			// Clearing the listener stops a dialog that outlives this activity from calling
			// onResult on it.
			this.passwordDialog.listener = null;
		}
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false discards the toggle; the box changes only in customizePreferences and
		// onResult.
		if (preference == this.lockCheckBox) {
			return false;			
		}
		super.onPreferenceChange(preference, newValue);
		return true;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference == this.lockCheckBox) {
			// When locked, the dialog prompts for the password; otherwise it opens in
			// change-password mode. This activity is the listener.
			this.passwordDialog = PasswordConfigDialog.newInstance(isLocked() ? 
					PasswordConfigDialog.PasswordDialogMode.PROMPT_PASSWORD :
					PasswordConfigDialog.PasswordDialogMode.CHANGE_PASSWORD, this, null);
			this.passwordDialog.showIn(this);
			return true;
		}
		return super.onPreferenceClick(preference);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.passwordDialog = PasswordConfigDialog.findExisting(this, this);		
	}
	
	@Override
	public void customizePreferences(Bundle savedInstanceState,
			PreferenceScreen preferenceScreen) 
	{
		this.lockCheckBox = (CheckBoxPreference) this.bindPreference(preferenceScreen, 
				BluescannerPreferences.LOCK_CONFIG_ENABLED_KEY, true, true);
		if (this.lockCheckBox != null) {
			this.lockCheckBox.setChecked(LockConfig.getInstance().isLocked());			
		}
	}

	@Override
	public void onResult(PasswordConfigDialog.PasswordResult result, Serializable data) {
		// PASSWORD_ENABLED checks the box, and CANCELED unchecks it. A successful prompt clears
		// the password before unchecking the box. Any other result leaves the box as it is.
		switch (result) {
			case PASSWORD_ENABLED:
				this.lockCheckBox.setChecked(true);
				break;
			case CANCELED:
				this.lockCheckBox.setChecked(false);
				break;
			case PASSWORD_PROMPT_SUCCESS:
				LockConfig.getInstance().clearPassword();
				this.lockCheckBox.setChecked(false);
				break;			
		}   
	}
}
