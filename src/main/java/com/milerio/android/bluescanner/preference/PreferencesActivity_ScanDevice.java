/*
 * Settings screen for choosing scan devices and scan-input options. customizePreferences fills the
 * two device lists through ScanDevicePreference and seeds summaries through onPreferenceChange. It
 * enables the second device and the hardware-detail entry only when the configuration reports the
 * hardware scanner available. onPreferenceChange only rewrites summaries and accepts every value,
 * while onPreferenceClick opens the detail screens for the camera, hardware and external scanners.
 */
package com.milerio.android.bluescanner.preference;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import app.config.AppConfig;
import app.scanner.settings.BluescannerPreferences;
import app.scanner.settings.ScanDevicePreference;

import com.milerio.android.activity.CommonPreferences;
import com.milerio.android.bluescanner.full.R;
import com.milerio.zxing.client.android.activity.CameraScannerInternalExtendedPreferences;

public class PreferencesActivity_ScanDevice extends CommonPreferences {

    /**
     * AppConfig singleton, read for hardware availability and current values.
     */
    public AppConfig settings;
    
    /** Default constructor */
    public PreferencesActivity_ScanDevice() {
        super(R.xml.preferences_scan_device);
        this.settings = AppConfig.getInstance();
    }
    
    @Override
    public void customizePreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {
        
        // Scan device 1
        Preference device1 = this.bindPreference(preferenceScreen, BluescannerPreferences.SCAN_DEVICE_1_KEY, false, true);
        // The two device lists are filled with different flags: false here and true for device 2.
        // The summary is then seeded with null as the value, which reaches updateSummary
        // unchanged.
        new ScanDevicePreference(this, device1).populateEntries(false);
        this.onPreferenceChange(device1, null);
        
        // Scan device 2 (enabled only if a hardware scanner is available)
        Preference device2 = this.bindPreference(preferenceScreen, BluescannerPreferences.SCAN_DEVICE_2_KEY, false, true, false);
        if (device2 != null) {
            new ScanDevicePreference(this, device2).populateEntries(true);
            this.onPreferenceChange(device2, null);
            // The second device stays selectable only when the hardware scanner is reported
            // available.
            device2.setEnabled(this.settings.isUnitechAvailable());
        }
        
        // Scan device detail preferences
        this.bindPreference(preferenceScreen, BluescannerPreferences.SCAN_DEVICE_INTERNAL_DETAIL_KEY, true, false);
        
        Preference deviceDetails = this.bindPreference(preferenceScreen, BluescannerPreferences.SCAN_DEVICE_HARDWARE_DETAIL_KEY, true, false, false);
        if (deviceDetails != null) {
        	// The same availability check picks the summary text and enables the entry. Without
        	// the hardware scanner, the entry is disabled and its summary reports that none is
        	// installed.
        	boolean hwDetected = this.settings.isUnitechAvailable();
        	int summaryRes = hwDetected ? 
        			R.string.bluescanner_preferences_scan_device_hardware_detail_summary :
        			R.string.bluescanner_preferences_scan_device_summary_no_hw_scanner_installed;
        	deviceDetails.setSummary(summaryRes);
        	deviceDetails.setEnabled(hwDetected);
        }

        this.bindPreference(preferenceScreen, BluescannerPreferences.SCAN_DEVICE_EXTERNAL_DETAIL_KEY, true, false, false);
                
        Preference hp = this.bindPreference(preferenceScreen, BluescannerPreferences.BATCH_SCAN_PAUSE_KEY, false, true);
        if (hp != null) {
            // Seeds the pause summary from the stored value, or its integer resource alternative.
            this.onPreferenceChange(hp, this.settings.preferences.getIntegerOrResource(
                    BluescannerPreferences.BATCH_SCAN_PAUSE_KEY, R.integer.bluescanner_preferences_BATCH_SCAN_PAUSE).intValue());
        }        
                
        hp = this.bindPreference(preferenceScreen, BluescannerPreferences.PREFIX_KEY, false, true);
        if (hp != null) {
            // Prefix and suffix summaries are seeded from the configured strings.
            this.onPreferenceChange(hp, this.settings.getPrefix());
        }
        
        hp = this.bindPreference(preferenceScreen, BluescannerPreferences.SUFFIX_KEY, false, true);
        if (hp != null) {
            this.onPreferenceChange(hp, this.settings.getSuffix());
        }

    }
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        
        // Nothing is validated here; every branch ends in returning true, so all values are
        // accepted.
        String key = preference.getKey();
        if (BluescannerPreferences.SCAN_DEVICE_1_KEY.equals(key)) {
         
            // Device 1 passes true to updateSummary, and device 2 passes false.
            new ScanDevicePreference(this, preference).updateSummary(newValue, true);
                        
        } else if (BluescannerPreferences.SCAN_DEVICE_2_KEY.equals(key)) {
            
            new ScanDevicePreference(this, preference).updateSummary(newValue, false);
                        
        } else if (BluescannerPreferences.BATCH_SCAN_PAUSE_KEY.equals(key)) {
            
            preference.setSummary(this.getString(R.string.bluescanner_preferences_batch_scan_pause_summary, newValue));
            
        } else if (BluescannerPreferences.PREFIX_KEY.equals(key)) {
            
            // The label is shown alone for a null or empty value; otherwise it is joined with the
            // value. For example, the prefix "AB" gives the label followed by ": AB".
            String s = (String) newValue;
            s = this.getString(R.string.bluescanner_preferences_prefix_summary) + (!TextUtils.isEmpty(s) ? ": " + s : "");
            preference.setSummary(s);
            
        } else if (BluescannerPreferences.SUFFIX_KEY.equals(key)) {
            
            String s = (String) newValue;
            s = this.getString(R.string.bluescanner_preferences_suffix_summary) + (!TextUtils.isEmpty(s) ?  ": " + s : "");
            preference.setSummary(s);
                        
        } else {
            // Other keys go to the superclass, whose result is ignored.
            super.onPreferenceChange(preference, newValue);
        }
        return true;
    }

	@Override
	public boolean onPreferenceClick(Preference preference) {
	    String preferenceKey = preference.getKey();
	    // Each detail entry opens its own screen; other keys go to the superclass, whose result is
	    // returned.
	    if (BluescannerPreferences.SCAN_DEVICE_INTERNAL_DETAIL_KEY.equals(preferenceKey)) {
	    	this.startActivity(new Intent(this, CameraScannerInternalExtendedPreferences.class));
	    } else if (BluescannerPreferences.SCAN_DEVICE_HARDWARE_DETAIL_KEY.equals(preferenceKey)) {
	    	this.startActivity(new Intent(this, PreferencesActivity_HardwareScanner.class));
	    } else if (BluescannerPreferences.SCAN_DEVICE_EXTERNAL_DETAIL_KEY.equals(preferenceKey)) {
	    	this.startActivity(new Intent(this, PreferencesActivity_ExternalScanner.class));
	    } else {
	    	return super.onPreferenceClick(preference);
	    }
	    return true;
	}

}
