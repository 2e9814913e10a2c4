package app.config.stdio;

import android.content.Context;
import android.content.SharedPreferences;

import app.preferences.ResourcePreferences;
import app.common.AppUtils;
import app.log.LogManager;
import app.log.Logger;
import app.stdio.PreferenceStore;
import app.config.storage.PreferencesSettings;
import app.connection.ConnectionType;
import device.connection.DeviceSettings;
import device.error.FormatException;

import com.milerio.android.bluescanner.full.R;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Helpers for reading and writing the StdIO device configuration in shared preferences.
 */

public class StdIoPreferences {

    public static final Logger log = LogManager.getLogger("StdIO");

	/**
	 * Writes through PreferencesSettings, which needs commit() before any put and clear()
	 * afterwards to persist. Calling save without them depends on DeviceSettings.save calling
	 * them.
	 */
	public static void attachPreferences(SharedPreferences storage, DeviceSettings settings) {
		PreferenceStore preferences = new PreferencesSettings(storage, "STDIO.");
		settings.save(preferences);
	}

    /**
     * Writes one raw setting synchronously, reloads the whole device from the "STDIO." keys, and
     * stores its JSON under key. If validation fails, the raw write stays but the JSON is not
     * updated.
     */
    public static void  updateSetting(SharedPreferences preferences, String key, String setting, Object value) {
        // Only update when key for the devices preference settings is not empty ...
        if (!AppUtils.isEmptyString(key)) {
            // Write changed value to the persistent storage
            SharedPreferences.Editor editor = preferences.edit();
            if (value instanceof Boolean) {
                editor.putBoolean(setting, (Boolean)value);
            } else if (value instanceof Set) {
                editor.putStringSet(setting, (Set<String>)value);
            } else {
                // Any value that is neither Boolean nor Set must be a String. Otherwise the cast
                // throws ClassCastException.
                editor.putString(setting, (String)value);
            }
            // The synchronous commit ensures readDevice sees the new value before reserializing.
            editor.commit();

            // Read and validate the entire device configuration from the persistent storage
            DeviceSettings deviceSettings = readDevice(preferences);
            if (deviceSettings != null) {
                // Serialize the settings to JSON back into preferences
                String v = DeviceConfigStore.serialize(deviceSettings);
                editor = preferences.edit();
                editor.putString(key, v);
                editor.commit();
            } else {
                log.info("Error updating device configuration.");
            }
        }
    }

    public static DeviceSettings readDevice(SharedPreferences preferences) {
        try {
            PreferenceStore store = new PreferencesSettings(preferences, "STDIO.");
            return DeviceSettings.load(store);
        }
        catch (FormatException fe) {
            log.info(String.format("Error retrieving editor values (%s)",
                    fe.getMessage()));
            return  null;
        }
    }

    /**
     * Returns null when the type is not among the preference entry values, so callers can detect
     * unsupported types.
     */
    public static String deviceTypeToValue(Context context, ConnectionType type) {
        String value = type.toString();
        // check parsed type against the list of type values
    	List<String> list = Arrays.asList(context.getResources().getStringArray(R.array.stdio_preferences_device_type_entryValues));
    	if (list.contains(value)) {
    		return value;
    	}
    	return null;
    }

    public static ConnectionType parseDeviceType(String value)  {
        ConnectionType result = null;
        // parse the device type, decoding errors are encoded to null value
        try {
            result = ConnectionType.valueOf(value);
        }
        catch (Exception e) { }
        return result;
    }

    public static ConnectionType readDeviceType(Context context) {
        // retrieve the connection type from the preferences value
    	ConnectionType result = null;
    	try {
            ResourcePreferences preferences = new ResourcePreferences(context, true);
    		String deviceString = preferences.preferences.getString("STDIO.DATASOURCE_TYPE", null);
	    	// A missing preference passes null to valueOf, which throws NullPointerException. That
	    	// case is caught and returns null.
	    	result = ConnectionType.valueOf(deviceString);
	    } catch (IllegalArgumentException | NullPointerException e) { }
        return result;
	}

}
