/*
 * Converts the legacy device configuration, read from shared preferences or from a Properties
 * file, into a DeviceSettings. Both loaders need the "IN-BLUETOOTH" entry. parseDevice turns its
 * JSON array into a Bluetooth client or SPP server setup. The prefixed tuning keys are then
 * gathered into a DeviceConfigDefaults, and applySettings copies onto the settings only the values
 * that differ from the defaults. The remove methods delete the same legacy entries after a caller
 * has stored the converted result. Malformed input surfaces as FormatException.
 */
package app.config.stdio;

import android.content.SharedPreferences;

import app.preferences.InvalidPreferenceException;
import app.preferences.PreferenceEditor;
import app.preferences.ResourcePreferences;
import app.common.AppUtils;
import app.connection.BluetoothClientConnection;
import app.connection.BluetoothDeviceSettings;
import app.connection.BluetoothServerConnection;
import app.connection.BluetoothSppSettings;
import device.connection.DeviceSettings;
import device.error.FormatException;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;

public class DeviceConfigCodec {

	/**
     * Standard GetBlue preferences (compatibility)
     */
    public static final String connectionPauseKey = key("CONNECTION_PAUSE");
    /**
     * Every key is built by key(), so connectionPauseKey is "GBLU_DEVICE.CONNECTION_PAUSE". Both
     * remove methods delete all ten keys together with "IN-BLUETOOTH".
     */
    public static final String connectionAttemptsKey = key("CONNECTION_ATTEMPTS");
    public static final String rawModeKey = key("RAW_MODE");
    public static final String dataTimeoutKey = key("DATA_TIMEOUT");
    public static final String dataPacketSizeKey = key("DATA_PACKET_SIZE");
    public static final String dataSeparatorKey = key("DATA_SEPARATOR");
    public static final String includeSeparatorKey = key("INCLUDE_SEPARATOR");
    public static final String automaticBtRestartKey = key("AUTOMATIC_BT_RESTART");
    public static final String bluetoothDeviceTimeoutKey = key("BLUETOOTH_DEVICE_TIMEOUT");
    public static final String bluetoothDeviceDisableKey = key("BLUETOOTH_DEVICE_DISABLE");

    
    /**
     * Holds the common GetBlue device preference values (compatibility), preset with their defaults.
     */
    private static class DeviceConfigDefaults {
        // Default values for missing configuration entries
        public String connectionPause = "1000";
        /**
         * Values are kept as strings, and applySettings compares each against the same literal.
         * For example, connectionAttempts "10" leaves the device untouched, while "3" sets both
         * connect and reconnect attempts to 3. Changing a default here means changing its literal
         * there too.
         */
        public String connectionAttempts =  "10";
        public String rawMode = "false"; // note: in original format the flag was inverted compared to the new format
        public String dataTimeout = "700";
        public String dataPacketSize = "100";
        public String dataSeparator = "(\\n|\\r)";
        public String includeSeparator = "false";
    }
	

	/**
	 * Setup the device with the GetBlue device properties from the resource
	 * preferences.
	 */
	public static DeviceSettings loadFromPrefs(ResourcePreferences preferences) throws FormatException {
		// restoring Device configuration
		DeviceSettings deviceConfig = null;
		// Without an "IN-BLUETOOTH" entry, or with a null one, nothing is parsed and null is
		// returned, which migrateLegacyPrefs treats as no legacy data.
		if (preferences.preferences.contains("IN-BLUETOOTH")) {
			String deviceString = preferences.preferences.getString("IN-BLUETOOTH", null);
			if (deviceString != null) {
				deviceConfig = parseDevice(deviceString);
				PreferenceEditor editor = new PreferenceEditor(preferences.preferences);
				try {
                    // Each typed editor getter overwrites its default with the stored value; a
                    // getter that throws InvalidPreferenceException aborts the whole import
                    // through the catch below.
                    DeviceConfigDefaults defaults = new DeviceConfigDefaults();
                    defaults.connectionPause = editor.getText(connectionPauseKey);
                    defaults.connectionAttempts = editor.getNumber(connectionAttemptsKey);
                    defaults.rawMode = editor.getRawString(rawModeKey);
                    defaults.dataTimeout = editor.getText(dataTimeoutKey);
                    defaults.dataPacketSize = editor.getNumber(dataPacketSizeKey);
                    defaults.dataSeparator = editor.getFlagText(dataSeparatorKey);
                    defaults.includeSeparator = editor.getRawString(includeSeparatorKey);
					editor.getFlagText(automaticBtRestartKey);
					editor.getText(bluetoothDeviceTimeoutKey);
					editor.getRawString(bluetoothDeviceDisableKey);
                    applySettings(deviceConfig, defaults);
				} catch (InvalidPreferenceException e) {
					throw new FormatException("Import GetBlue common preferences: " + e.getMessage());
				}
			}
		}
		return deviceConfig;
	}

    /**
     * Create a complete GetBlue device preference key.
     *
     * @param key  the key fragment to prefix
     * @return     the complete key
     */
    public static final String key(String key) {
        // For example, key("RAW_MODE") gives "GBLU_DEVICE.RAW_MODE", the exact key used in both
        // preferences and property files.
        return "GBLU_DEVICE." + key;
    }

    /**
     * Completes the import of a new set of DeviceConfigDefaults by applying all values
     * that differ from the defaults to the given device config.
     *
     * @param deviceConfig
     * @param defaults
     */
    public static void applySettings(DeviceSettings deviceConfig, DeviceConfigDefaults defaults) {
        // reading GetBlue common standard preferences
        if (!"1000".equals(defaults.connectionPause)) {
            // The pause drives both the initial and the reconnect delay, so "2500" sets
            // connectDelay and reconnectDelay to 2500. A non-numeric value throws
            // NumberFormatException from parseInt rather than FormatException.
            deviceConfig.reconnectDelay = deviceConfig.connectDelay = Integer.parseInt(defaults.connectionPause);
        }
        if (!"10".equals(defaults.connectionAttempts)) {
            Integer.parseInt(defaults.connectionAttempts);
            deviceConfig.connectAttempts = Integer.parseInt(defaults.connectionAttempts);
            deviceConfig.reconnectAttempts = Integer.parseInt(defaults.connectionAttempts);
        }

        if (!"false".equals(defaults.rawMode)) {
            // The legacy flag is the opposite of dataAssemblyEnabled, so "true" turns assembly
            // off. Only non-"false" strings get here, so any other text such as "no" parses as
            // false and turns assembly on.
            deviceConfig.dataAssemblyEnabled = !Boolean.parseBoolean(defaults.rawMode);
        }
        if (!"700".equals(defaults.dataTimeout)) {
            deviceConfig.dataTimeout = Integer.parseInt(defaults.dataTimeout);
        }
        if (!"100".equals(defaults.dataPacketSize)) {
            deviceConfig.dataSize = Integer.parseInt(defaults.dataPacketSize);
        }
        // An empty separator is skipped as well, so the device keeps its current delimiter instead
        // of getting an empty one.
        if (!"(\\n|\\r)".equals(defaults.dataSeparator) && !AppUtils.isEmptyString(defaults.dataSeparator)) {
            deviceConfig.setDataDelimiter(defaults.dataSeparator);
        }
        if (!"false".equals(defaults.includeSeparator)) {
            // Only "true", in any letter case, sets the flag; other non-"false" text parses to
            // false, the same as the default.
            deviceConfig.dataIncludeDelimiter = Boolean.parseBoolean(defaults.includeSeparator);
        }
    }


    /**
     * Removes the all device properties from the given properties.
     */
    public static void removeFromProperties(Properties pro) {
        // Each containsKey check guards its remove, so properties without legacy entries come back
        // unchanged. Keys match exactly, including the "GBLU_DEVICE." prefix.
        if (pro.containsKey("IN-BLUETOOTH")) {
            pro.remove("IN-BLUETOOTH");
        }
        if (pro.containsKey(connectionPauseKey)) {
            pro.remove(connectionPauseKey);
        }
        if (pro.containsKey(connectionAttemptsKey)) {
            pro.remove(connectionAttemptsKey);
        }
        if (pro.containsKey(rawModeKey)) {
            pro.remove(rawModeKey);
        }
        if (pro.containsKey(dataTimeoutKey)) {
            pro.remove(dataTimeoutKey);
        }
        if (pro.containsKey(dataPacketSizeKey)) {
            pro.remove(dataPacketSizeKey);
        }
        if (pro.containsKey(dataSeparatorKey)) {
            pro.remove(dataSeparatorKey);
        }
        if (pro.containsKey(includeSeparatorKey)) {
            pro.remove(includeSeparatorKey);
        }
        if (pro.containsKey(automaticBtRestartKey)) {
            pro.remove(automaticBtRestartKey);
        }
        if (pro.containsKey(bluetoothDeviceTimeoutKey)) {
            pro.remove(bluetoothDeviceTimeoutKey);
        }
        if (pro.containsKey(bluetoothDeviceDisableKey)) {
            pro.remove(bluetoothDeviceDisableKey);
        }
    }

	/**
	 * Removes the all device properties from the given preferences.
	 */
	public static void removeFromPrefs(ResourcePreferences preferences) {
		// All removals share one editor, so none becomes visible before apply() at the end. The
		// device string is checked on the raw SharedPreferences, while the prefixed keys go
		// through ResourcePreferences.contains.
		SharedPreferences.Editor editor = preferences.preferences.edit();
		if (preferences.preferences.contains("IN-BLUETOOTH")) {
			editor.remove("IN-BLUETOOTH");
		}
		if (preferences.contains(connectionPauseKey)) {
			editor.remove(connectionPauseKey);
		}
		if (preferences.contains(connectionAttemptsKey)) {
			editor.remove(connectionAttemptsKey);
		}
		if (preferences.contains(rawModeKey)) {
			editor.remove(rawModeKey);
		}
		if (preferences.contains(dataTimeoutKey)) {
			editor.remove(dataTimeoutKey);
		}
		if (preferences.contains(dataPacketSizeKey)) {
			editor.remove(dataPacketSizeKey);
		}
		if (preferences.contains(dataSeparatorKey)) {
			editor.remove(dataSeparatorKey);
		}
		if (preferences.contains(includeSeparatorKey)) {
			editor.remove(includeSeparatorKey);
		}
		if (preferences.contains(automaticBtRestartKey)) {
			editor.remove(automaticBtRestartKey);
		}
		if (preferences.contains(bluetoothDeviceTimeoutKey)) {
			editor.remove(bluetoothDeviceTimeoutKey);
		}
		if (preferences.contains(bluetoothDeviceDisableKey)) {
			editor.remove(bluetoothDeviceDisableKey);
		}
		// apply() updates the in-memory preferences at once and writes to disk in the background
		// without reporting failure.
		editor.apply();
	}

    
	/**
	 * Parse the device properties from compatibility mode import.
	 * 
	 * @param properties
     *            a java property instance containing GetBlue configuration
	 */
	public static DeviceSettings loadFromProperties(Properties properties) throws FormatException {
		
		// restoring Device configuration
		DeviceSettings deviceSettings = null;
		// Properties.containsKey checks keys, as in removeFromProperties.
		// Properties.getProperty then reads by key.
		if (properties.containsKey("IN-BLUETOOTH")) {
			// A key whose value is not a String also yields null from getProperty and is handled
			// like a missing device.
			String deviceString = properties.getProperty("IN-BLUETOOTH", null);
			if (deviceString != null) {
                deviceSettings = parseDevice(deviceString);
                DeviceConfigDefaults defaults = new DeviceConfigDefaults();
                // A missing key keeps its default value, which applySettings
                // leaves untouched.
                defaults.connectionPause = properties.getProperty(connectionPauseKey, defaults.connectionPause);
                defaults.connectionAttempts = properties.getProperty(connectionAttemptsKey, defaults.connectionAttempts);
                defaults.rawMode = properties.getProperty(rawModeKey, defaults.rawMode);
                defaults.dataTimeout = properties.getProperty(dataTimeoutKey, defaults.dataTimeout);
                defaults.dataPacketSize = properties.getProperty(dataPacketSizeKey, defaults.dataPacketSize);
                defaults.dataSeparator = properties.getProperty(dataSeparatorKey, defaults.dataSeparator);
                defaults.includeSeparator = properties.getProperty(includeSeparatorKey, defaults.includeSeparator);
				properties.getProperty(automaticBtRestartKey);
				properties.getProperty(bluetoothDeviceTimeoutKey);
				properties.getProperty(bluetoothDeviceDisableKey);
                // No value is checked before this call, so a non-numeric pause, attempts, timeout
                // or packet size surfaces here as NumberFormatException.
                applySettings(deviceSettings, defaults);
            }
        }

		// Null when the file has no "IN-BLUETOOTH" entry, which migrateLegacyProperties treats as
		// nothing to migrate.
		return deviceSettings;
	}

    /**
     * Accepts a JSON array whose element 0 is the string "2" and whose element 1 names the client
     * record class. Elements 2 to 4 must be an int and two booleans but are otherwise ignored, and
     * the device record starts at element 5.
     */
    public static DeviceSettings parseDevice(String str) throws FormatException {
        // parse the legacy device description
        DeviceSettings deviceSettings = null;
        try {
            JSONArray obj = new JSONArray(str);
        	if (obj.getString(0).equals("2")) {
            	String objClass = obj.getString(1);
            	obj.getInt(2);
            	obj.getBoolean(3);
            	obj.getBoolean(4);
            	// Any other class name leaves deviceSettings null, which ends in the "unexpected
            	// common version" error below.
            	if (objClass.equals("com.milerio.getblue.android.to.BluetoothClientTO")) {
            		deviceSettings = parseDeviceArray(obj, 5);
            	}
            } else {
            	throw new FormatException("Import GetBlue device configuration: unhandled device type");
            }
        }
        catch (JSONException e) {
        	// A malformed array, a missing index or a wrongly typed element, here or in
        	// parseDeviceArray, all become this one FormatException.
        	throw new FormatException("Import GetBlue device configuration: unexpected JSON format");
		}
        if (deviceSettings == null) {
        	throw new FormatException("Import GetBlue device configuration: unexpected common version");
        }
        return deviceSettings;
    }
    
    /**
     * Reads the record at position i, advancing i past each element. With i = 5, the version is at
     * 5, name at 6, MAC address at 7, SPP flag at 8, service name at 9 and insecure flag at 10.
     * Returns null unless the version is 4.
     */
    public static DeviceSettings parseDeviceArray(JSONArray obj, int i) throws JSONException {
    	DeviceSettings deviceSettings = null;
    	if (obj.getInt(i++) == 4)
        {
            String deviceName = obj.getString(i++);
            String macAddress = obj.getString(i++);
            boolean bluetoothSpp = obj.getBoolean(i++);
            String serviceName = obj.getString(i++);
            boolean insecure = obj.getBoolean(i++);
            // An SPP record becomes a server connection that keeps only the service name; the MAC
            // address and insecure flag are used only by the client branch.
            if (bluetoothSpp) {
                deviceSettings = new DeviceSettings(BluetoothServerConnection.type);
                // The cast relies on the DeviceSettings constructor creating datasource settings
                // of the class that matches the given type.
                BluetoothSppSettings deviceConfig = (BluetoothSppSettings)deviceSettings.datasourceSettings;
                deviceConfig.setServiceName(serviceName);
            }  else {
                deviceSettings = new DeviceSettings(BluetoothClientConnection.type);
                BluetoothDeviceSettings deviceConfig = (BluetoothDeviceSettings)deviceSettings.datasourceSettings;
                deviceConfig.setAddress(macAddress);
                deviceConfig.setName(deviceName);
                deviceConfig.insecure = insecure;
            }
            deviceSettings.setDeviceName(deviceName);
        }
    	return deviceSettings;
    }
}
