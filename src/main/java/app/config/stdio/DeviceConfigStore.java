/*
 * Stores DeviceSettings as JSON array strings in resource preferences. serialize records each
 * setting through a JsonSettings in save order, and deserialize replays that array into
 * DeviceSettings.load. A count entry under "STDIO.NUM_DEVICES" sits next to per-device entries
 * such as "STDIO.DEVICE0", and the instance methods use only slot 0.
 */
package app.config.stdio;

import android.content.Context;

import app.preferences.ResourcePreferences;
import app.log.LogManager;
import app.log.Logger;
import app.config.storage.JsonSettings;
import device.connection.DeviceSettings;
import device.error.FormatException;
import device.error.MissingKeyException;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A DeviceConfig storage for Android preferences.
 *
 * This class loads and saves device configurations to resource preferences. The
 * current storage format is a JSON array of JSON value. The JSON value types
 * are exactly the ones that are given by the Json settings preference type.
 */
public class DeviceConfigStore {
    private static final Logger log = LogManager.getLogger("StdIO");
    public ResourcePreferences store;

    public DeviceConfigStore(Context context) {
        this.store = new ResourcePreferences(context, true);
    }

    public DeviceConfigStore(ResourcePreferences store) {
        this.store = store;
    }

    /**
     * A missing count defaults to "0" and raises FormatException, as does a negative count. A
     * non-numeric count throws NumberFormatException from parseInt. Only device 0 is read,
     * whatever the count.
     */
    public DeviceSettings loadDevices() throws FormatException, MissingKeyException {
        String countStr = store.getString(StdIoSettingsModule.deviceCountKey, "0");
        int count = Integer.parseInt(countStr);
        if (count <= 0) {
            throw new FormatException(FormatException.FormatError.WRONG_OR_MISSING_DEVICE_COUNT);
        }
        return loadDevice(store, StdIoSettingsModule.deviceKey(0));
    }

    /**
     * Always writes a count of 1 together with slot 0, which is what loadDevices reads back.
     */
    public void saveDevices(DeviceSettings device) {
        saveDeviceCount(store, 1);
        saveDevice(store, StdIoSettingsModule.deviceKey(0), device);
    }

    public static void saveDeviceCount(ResourcePreferences store, int count) {
        String value = String.valueOf(count);
        store.putString(StdIoSettingsModule.deviceCountKey, value);
    }

    public static void setDeviceCount(Properties settings, int count) {
        String value = String.valueOf(count);
        settings.setProperty(StdIoSettingsModule.deviceCountKey, value);
    }

    public static void saveDevice(ResourcePreferences store, String key, DeviceSettings device) {
        String value = DeviceConfigStore.serialize(device);
        store.putString(key, value);
    }

    /**
     * A missing key raises MissingKeyException instead of loading defaults, so callers can tell an
     * absent device from a malformed one.
     */
    public static DeviceSettings loadDevice(ResourcePreferences store, String key) throws FormatException, MissingKeyException {
        if (store.preferences.contains(key)) {
            String value = store.preferences.getString(key, null);
            return DeviceConfigStore.deserialize(value);
        } else {
            throw new MissingKeyException(key);
        }
    }

    /**
     * A null value gives an empty JsonSettings whose reads all return their defaults. Text that is
     * not a JSON array, including the empty string serialize writes for null, raises
     * FormatException.
     */
    public static DeviceSettings deserialize(String value) throws FormatException {
        JsonSettings settings;
        try {
            if (value != null) {
                JSONArray values = new JSONArray(value);
                settings = new JsonSettings(values);
            } else {
                settings = new JsonSettings();
            }
            return DeviceSettings.load(settings);
        } catch (JSONException je) {
            throw new FormatException(FormatException.FormatError.INVALID_STRING_FORMAT, je);
        }
    }

    /**
     * A null device is stored as the empty string, not as a JSON array.
     */
    public static String serialize(DeviceSettings device) {
        String value = "";
        if (device != null) {
            JsonSettings store = new JsonSettings();
            device.save(store);
            value = store.values.toString();
        }
        return value;
    }

}
