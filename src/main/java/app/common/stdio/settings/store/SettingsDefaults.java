package app.common.stdio.settings.store;

import app.config.storage.PreferencesSettings;
import app.preferences.PreferenceStore;
import device.connection.DeviceSettings;

/**
 * Writes a device's settings as the values of its editor, under the editor's key prefix.
 */
public final class SettingsDefaults {

    private SettingsDefaults() {
    }

    public static void apply(PreferenceStore store, String superKey, DeviceSettings settings) {
        settings.save(new PreferencesSettings(store.preferences, superKey + "."));
    }
}
