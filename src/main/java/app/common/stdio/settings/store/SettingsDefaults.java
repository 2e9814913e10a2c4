/*
 * Serializes the settings with DeviceConfigStore into one string and writes it to the given
 * preference store under superKey.
 */
package app.common.stdio.settings.store;

import app.config.stdio.DeviceConfigStore;
import app.preferences.PreferenceStore;
import device.connection.DeviceSettings;

/**
 * Stores a device's settings as the device held under the editor's key.
 */
public final class SettingsDefaults {

    private SettingsDefaults() {
    }

    public static void apply(PreferenceStore store, String superKey, DeviceSettings settings) {
        store.putString(superKey, DeviceConfigStore.serialize(settings));
    }
}
