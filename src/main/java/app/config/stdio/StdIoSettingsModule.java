/*
 * Connects the StdIO device list to the preference framework under the "STDIO" prefix with
 * internal version 1. Stores below version 1 have their legacy device record, from preferences or
 * from a Properties file, moved into the count-plus-slot layout of DeviceConfigStore, and the
 * legacy keys are then deleted. For export it copies every stored device into a child
 * PropertyGroup named "STDIO.DEVICES"; import reads that group back and rewrites the count and
 * slots in the preferences.
 */
package app.config.stdio;

import app.preferences.InvalidPreferenceException;
import app.preferences.PreferencesFilterBase;
import app.preferences.ResourcePreferences;
import app.support.PropertyGroup;
import app.common.AppUtils;
import device.connection.DeviceSettings;
import device.error.FormatException;

import java.util.Properties;

public class StdIoSettingsModule extends PreferencesFilterBase {

    public static final String STDIO = "STDIO";
    public static final String versionKey = prefixed("VERSION");
    private static final int version = 1;
    public static final String deviceCountKey = prefixed("NUM_DEVICES");
    public static final String devicesKey = prefixed("DEVICES");

    public StdIoSettingsModule() {
        super(STDIO, versionKey, version);
    }

    @Override
    public void migrate(ResourcePreferences preferences) {
        migrateLegacyPrefs(preferences);
    }

    @Override
    public void upgrade(Properties properties) {
        migrateLegacyProperties(properties);
    }

    @Override
    public void copyCustomFieldsFrom(PropertyGroup group, ResourcePreferences preferences) throws InvalidPreferenceException {
        importDevices(group, preferences);
    }

    @Override
    public void copyToFile(ResourcePreferences preferences, PropertyGroup group) {
        exportDevices(preferences, group);
    }

    public void migrateLegacyPrefs(ResourcePreferences preferences) {
        int version = readInternalVersion(preferences);
        // The new slot is written before the legacy keys are removed. A FormatException is only
        // logged and leaves the legacy keys untouched.
        if (version < 1) {
            try {
                DeviceSettings legacyDeviceSettings = DeviceConfigCodec.loadFromPrefs(preferences);
                // Null means no legacy device string existed, so nothing is written or removed.
                if (legacyDeviceSettings != null) {
                    DeviceConfigStore.saveDeviceCount(preferences, 1);
                    DeviceConfigStore.saveDevice(preferences, deviceKey(0), legacyDeviceSettings);
                    DeviceConfigCodec.removeFromPrefs(preferences);
                }
            } catch (FormatException fe) {
                log.info(String.format(
                        "Error migrating legacy GBLU settings: %s", 
                        fe.getMessage()));
            }
        }
    }

    public void migrateLegacyProperties(Properties properties) {
        int version = readVersion(properties);
        if (version < 1) {
            try {
                DeviceSettings legacyDeviceSettings = DeviceConfigCodec.loadFromProperties(properties);
                if (legacyDeviceSettings != null) {
                    DeviceConfigStore.setDeviceCount(properties, 1);
                    // The device is serialized straight into the properties, following the same
                    // steps as the preference path above.
                    properties.setProperty(deviceKey(0), DeviceConfigStore.serialize(legacyDeviceSettings));
                    DeviceConfigCodec.removeFromProperties(properties);
                }
            } catch (FormatException fe) {
                log.info(String.format(
                        "Error migrating legacy GBLU settings: %s",
                        fe.getMessage()));
            }
        }
    }

    public void importDevices(PropertyGroup group, ResourcePreferences preferences) throws InvalidPreferenceException {
        for (int i = 0; i < group.getChildCount(); ++i) {
            PropertyGroup subGroup = group.getChild(i);
            // Every child with this name is imported in turn, so a later matching group overwrites
            // the count and slots of an earlier one.
            if (AppUtils.isEqualNullSafe(subGroup.name, devicesKey)) {
                Properties properties = subGroup.properties;
                // A missing count gives zero devices; a non-numeric one throws
                // NumberFormatException out of the import.
                int nDevices = Integer.parseInt(properties.getProperty(deviceCountKey, "0"));
                DeviceSettings[] devSettings = new DeviceSettings[nDevices];
                for (int k=0; k < nDevices; ++k) {
                    String key = deviceKey(k);
                    String serialized = properties.getProperty(key, null);
                    DeviceSettings settings = null;
                    try {
                        // A slot that fails to parse, such as the empty string an export writes
                        // for an unreadable device, is logged and kept as null. saveDevice later
                        // writes it back as the empty string.
                        settings = DeviceConfigStore.deserialize(serialized);
                    } catch (FormatException fe) {
                        log.info(String.format(
                                "Error importing StdIO configuration (could not read settings for device %d)",
                                k));
                    }
                    devSettings[k] = settings;
                }
                DeviceConfigStore store = new DeviceConfigStore(preferences);
                int nDevices2 = devSettings.length;
                // The count comes from the array length, which equals the imported count. Slots at
                // or above it that are already in the preferences stay as they are but fall
                // outside the count.
                DeviceConfigStore.saveDeviceCount(store.store, nDevices2);
                for (int k=0; k < nDevices2; ++k) {
                    DeviceConfigStore.saveDevice(store.store, deviceKey(k), devSettings[k]);
                }
            }
        }
    }

    /**
     * A device that cannot be loaded for any reason, including a missing key, is exported as an
     * empty string and logged, so the exported count still equals the stored count.
     */
    public void exportDevices(ResourcePreferences preferences, PropertyGroup group) {
        DeviceConfigStore store = new DeviceConfigStore(preferences);
        int nDevices = Integer.parseInt(store.store.getString(deviceCountKey, "0"));
        DeviceSettings[] devSettings = new DeviceSettings[nDevices];
        for (int i=0; i < nDevices; ++i) {
            DeviceSettings settings = null;
            try {
                settings = DeviceConfigStore.loadDevice(store.store, deviceKey(i));
            } catch (Exception e) { }
            devSettings[i] = settings;
        }
        int nDevices2 = devSettings.length;
        PropertyGroup subGroup = new PropertyGroup();
        subGroup.name = devicesKey;
        Properties properties = subGroup.properties;

        properties.setProperty(deviceCountKey, Integer.toString(nDevices2));
        for (int k=0; k < nDevices2; ++k) {
            String key = deviceKey(k);
            String serialized = DeviceConfigStore.serialize(devSettings[k]);
            properties.setProperty(key, serialized);
            if (AppUtils.isEmptyString(serialized)) {
                log.info(String.format(
                        "Error exporting StdIO configuration (could not load settings for device %d)",
                        k));
            }
        }
        group.children.add(subGroup);
    }

    public static String prefixed(String key) {
        return STDIO + "." + key;
    }

    /**
     * For example, deviceKey(0) gives "STDIO.DEVICE0", the slot used by both the migration and
     * DeviceConfigStore.
     */
    public static final String deviceKey(int i) {
        return prefixed("DEVICE" + i);
    }
}
