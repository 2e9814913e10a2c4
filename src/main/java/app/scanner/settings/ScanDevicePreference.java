package app.scanner.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;

import app.common.AppUtils;
import app.config.AppConfig;
import scan.manager.ScanManager.ScanSource;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.scanner.unitech.ScanDevice_UnitechPA700;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles scan device preference.
 * 
 *
 */
public class ScanDevicePreference
{
    public Context context;
    public AppConfig settings;
    public ListPreference scanDevicePreference;
    public ScanDevice_UnitechPA700 scanDevice;

    /**
     * Constructor
     * 
     * @param context Application context
     * @param scanDevicePreference Current scan device preference 
     */
    public ScanDevicePreference(Context context, Preference scanDevicePreference)
    {
        super();
        this.context = context;
        this.settings = AppConfig.getInstance();
        this.scanDevicePreference = (ListPreference)scanDevicePreference;
        this.scanDevice = ScanDevice_UnitechPA700.getInstance();
    }
    
    /**
     * Populates list from scan devices available.
     * If hardware scanner is not installed, UNITECH hardware won't be available.
     * 
     * @param includeNone <code>true</code>, to include '- None -' to the list.
     */
    public void populateEntries(boolean includeNone)
    {
        List<String> entries = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        
        // Add scan device populating list
        if (includeNone)
        {
            // Entries and values are kept as parallel lists; each pair must be added together so
            // the indexes match.
            values.add(ScanSource.NONE.name());
            entries.add(context.getString(R.string.bluescanner_preferences_scan_device_entry_None));
        }
        
        values.add(ScanSource.INTERNAL.name());
        entries.add(context.getString(R.string.bluescanner_preferences_scan_device_entry_Internal));
        values.add(ScanSource.MANUAL.name());
        entries.add(context.getString(R.string.bluescanner_preferences_scan_device_entry_Manual));
        // Check if Hardware scanner is installed
        if (scanDevice.isAppInstalled())
        {
            values.add(ScanSource.HW_UNITECH_PA700.name());
            entries.add(context.getString(R.string.bluescanner_preferences_scan_device_entry_HW_Unitech_PA700));
        }
        
        scanDevicePreference.setEntries(entries.toArray(new String[] {}));
        scanDevicePreference.setEntryValues(values.toArray(new String[] {}));
    }
    
    /**
     * Updates summary preference starting from type.
     * Also displays warning for hardware scanner if not available.
     * 
     * @param scanDeviceTypeString Scan device type or <code>null</code> to use current
     * @param appInstalled Indicates if the hardware scanner does exist
     */
    public void updateSummary(Object scanDeviceTypeString, boolean appInstalled)
    {
        // A null argument falls back to the stored value; an unparsable value is labelled as
        // INTERNAL.
        Object newValue = scanDeviceTypeString != null ? scanDeviceTypeString : scanDevicePreference.getValue();
        ScanSource type = AppUtils.parseEnumOr(ScanSource.class, (String)newValue, ScanSource.INTERNAL);
        String label = labelForType(type);
        String summary = String.format(context.getString(R.string.bluescanner_preferences_scan_device_summary), label);
        
        // The warning replaces the summary only when the app is missing and Unitech scanning is
        // also off.
        if (!appInstalled && !settings.isUnitechScanning())
        {
            summary = context.getString(R.string.bluescanner_preferences_scan_device_summary_no_hw_scanner_installed);
        }
        scanDevicePreference.setSummary(summary);
    }
    
    /**
     * Translates the scan device configured for a slot to a user friendly string 
     * 
     * @param source Scan device slot to translate
     * @return Human readable string of the scan device configured for <code>source</code>
     */
    public String labelForSource(AppConfig.InputSource source)
    {
        return labelForType(settings.getScanDeviceType(source));
    }
    
    /**
     * Translate scan device type to string
     * 
     * @param scanDeviceType to translate
     * @return String associated with <code>scanDeviceType</code>
     */
    public String labelForType(ScanSource scanDeviceType)
    {
        // The Invalid label remains only for enum values that none of the cases match.
        String label = context.getString(R.string.bluescanner_preferences_scan_device_entry_Invalid);
        
        switch (scanDeviceType)
        {
            case NONE:
                label = context.getString(R.string.bluescanner_preferences_scan_device_entry_None);
                break;
            case INTERNAL:
                label = context.getString(R.string.bluescanner_preferences_scan_device_entry_Internal);
                break;
            case HW_UNITECH_PA700:
                label = context.getString(R.string.bluescanner_preferences_scan_device_entry_HW_Unitech_PA700);
                break;
            case MANUAL:
                label = context.getString(R.string.bluescanner_preferences_scan_device_entry_Manual);
                break;
        }
        
        return label;
    }

}
