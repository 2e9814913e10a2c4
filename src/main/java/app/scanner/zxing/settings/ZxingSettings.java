/*
 * Defines the preference schema for the ZXing camera scanner, where every key is built by
 * prefixKey and so starts with "ZXING_". The static factory registers most of these keys with a
 * data type through the base class and adds an XML preference resource only for the internal
 * activity. The constructor hands the base class the "ZXING" name, the version key and schema
 * version 5, and obtains the scanner Preferences instance that finishLoad later syncs. The migrate
 * and upgrade methods apply the same pre-version-4 conversion: one to stored preferences and one
 * to a Properties set.
 */
package app.scanner.zxing.settings;

import android.content.Context;

import app.common.AppUtils;
import app.preferences.InvalidPreferenceException;
import app.preferences.PreferencesFilterBase;
import app.preferences.ResourcePreferences;

import com.obmeren.barcode.camera.scan.Preferences;
import com.obmeren.barcode.camera.scan.ScanMode;

import com.milerio.android.bluescanner.full.R;

import app.support.text.helpers.StringHelper;

import java.util.Properties;

public class ZxingSettings extends PreferencesFilterBase {

    // ============================================================================================
    // region Members
    // ============================================================================================

    public Preferences scanner;

    /**
     * Each key is computed once, when the class is initialised, by calling the static prefixKey;
     * for example "VERSION" becomes "ZXING_VERSION".
     */
    public static final String versionKey = prefixKey("VERSION");
    public static final String cameraScannerKey = prefixKey("CAMERA_SCANNER");
    public static final String cameraScannerAdvancedKey = prefixKey("CAMERA_SCANNER_ADVANCED");
    public static final String barcode1dListKey = prefixKey("BARCODE_1D_LIST");
    public static final String barcode2dListKey = prefixKey("BARCODE_2D_LIST");
    public static final String defaultCharsetKey = prefixKey("DEFAULT_CHARSET");
    public static final String removeSymbologyIdKey = prefixKey("REMOVE_SYMBOLOGY_ID");
    public static final String flashEnabledKey = prefixKey("FLASH_ENABLED");
    public static final String flashLegacyModeKey = prefixKey("FLASH_LEGACY_MODE");
    public static final String silentScanKey = prefixKey("SILENT_SCAN");
    public static final String invertScanKey = prefixKey("INVERT_SCAN");
    public static final String orientationKey = prefixKey("ORIENTATION");
    public static final String barcodeSceneModeKey = prefixKey("BARCODE_SCENE_MODE");
    public static final String meteringKey = prefixKey("METERING");
    public static final String exposureKey = prefixKey("EXPOSURE");
    public static final String autoFocusEnabledKey = prefixKey("AUTO_FOCUS_ENABLED");
    public static final String autoFocusModeKey = prefixKey("AUTO_FOCUS_MODE");
    public static final String autoFocusDelayKey = prefixKey("AUTO_FOCUS_DELAY");
    public static final String continuousFocusKey = prefixKey("CONTINUOUS_FOCUS");
    public static final String batchEnabledKey = prefixKey("BATCH_ENABLED");
    public static final String batchPauseKey = prefixKey("BATCH_PAUSE");

    // ============================================================================================
    // endregion
    // ============================================================================================

    public static ZxingSettings create(final Context context, final boolean internalActivity) {

        // Builds and configures an instance; callers get the same object back even if registration
        // fails partway.
        final ZxingSettings zxingSettings = new ZxingSettings(context);

        // A failing addField or addResource skips every registration after it. Fields added before
        // the failure stay registered, and the error is only logged, not rethrown.
        try {
            zxingSettings.addField(cameraScannerKey, DataType.DT_STRING);
            // Both symbology lists use the string-set type, while the scalar options below use
            // string, boolean or long.
            zxingSettings.addField(barcode1dListKey, DataType.DT_STRINGSET_API_V11);
            zxingSettings.addField(barcode2dListKey, DataType.DT_STRINGSET_API_V11);
            zxingSettings.addField(defaultCharsetKey, DataType.DT_STRING);
            zxingSettings.addField(removeSymbologyIdKey, DataType.DT_BOOLEAN);
            zxingSettings.addField(flashEnabledKey, DataType.DT_BOOLEAN);
            zxingSettings.addField(flashLegacyModeKey, DataType.DT_BOOLEAN);
            zxingSettings.addField(silentScanKey, DataType.DT_BOOLEAN);
            zxingSettings.addField(invertScanKey, DataType.DT_BOOLEAN);
            zxingSettings.addField(orientationKey, DataType.DT_STRING);

            zxingSettings.addField(barcodeSceneModeKey, DataType.DT_BOOLEAN);
            zxingSettings.addField(meteringKey, DataType.DT_BOOLEAN);
            zxingSettings.addField(exposureKey, DataType.DT_BOOLEAN);
            zxingSettings.addField(autoFocusModeKey, DataType.DT_STRING);
            zxingSettings.addField(autoFocusEnabledKey, DataType.DT_BOOLEAN);
            // The auto focus delay and the batch pause below are the only fields registered as
            // longs.
            zxingSettings.addField(autoFocusDelayKey, DataType.DT_LONG);
            zxingSettings.addField(continuousFocusKey, DataType.DT_BOOLEAN);
            zxingSettings.addField(batchEnabledKey, DataType.DT_BOOLEAN);
            zxingSettings.addField(batchPauseKey, DataType.DT_LONG);

            // Without an internal activity, only the typed fields are registered and no XML
            // resource is added.
            if (internalActivity) {
                zxingSettings.addResource(R.xml.camera_scanner_internal_activity);
            }

        } catch (final InvalidPreferenceException ex) {
            PreferencesFilterBase.log.error(ex.getMessage());
        }

        return zxingSettings;
    }

    // ============================================================================================
    // region Constructor
    // ============================================================================================

    public ZxingSettings(Context context) {
        // Schema version 5 is the current version; the conversion in migrate and upgrade runs only
        // for data older than version 4.
        super("ZXING", versionKey, 5);
        // Kept so that finishLoad can call syncAll on the same instance after loading.
        this.scanner = Preferences.getInstance(context);
    }

    // ============================================================================================
    // endregion
    // ============================================================================================

    // ============================================================================================
    // region Overridden methods
    // ============================================================================================

    // Versions before 4 stored a compatibility flag; it is migrated to the auto focus mode key.
    @Override
    public void migrate(final ResourcePreferences manager) {
        // Example: stored version 3 with the old flag set to true gives autoFocusModeKey
        // "Compatibility", and false gives "Legacy", since name() returns the enum constant's
        // name. If the flag is absent, nothing is written and the mode keeps whatever value it
        // already has.
        if (readInternalVersion(manager) < 4) {
            if (manager.preferences.contains("ZXING_AUTO_FOCUS_COMPATIBILITY_MODE")) {
                if (manager.getBoolean("ZXING_AUTO_FOCUS_COMPATIBILITY_MODE", Boolean.valueOf(false))) {
                    manager.putString(autoFocusModeKey, (Object) ScanMode.Compatibility.name());
                } else {
                    manager.putString(autoFocusModeKey, (Object) ScanMode.Legacy.name());
                }

                // Removing the old key makes the contains check fail on any later pass, so the
                // conversion is not applied twice. The commit then persists the change.
                manager.getEditor().remove("ZXING_AUTO_FOCUS_COMPATIBILITY_MODE");
                manager.commit();
            }
        }
    }


    @Override
    public void finishLoad() {
        // Runs after loading so that the scanner's Preferences object reflects the values just
        // loaded.
        scanner.syncAll();
    }

    @Override
    public void upgrade(final Properties properties) {
        // Mirrors migrate for an imported Properties set, using the version read from the
        // properties rather than the stored one.
        if (readVersion(properties) < 4) {
            if (properties.containsKey("ZXING_AUTO_FOCUS_COMPATIBILITY_MODE")) {
                // The flag is parsed from text with false given as the fallback, so any result
                // other than true leads to "Legacy".
                if (AppUtils.parseBooleanOr(properties.getProperty("ZXING_AUTO_FOCUS_COMPATIBILITY_MODE"), Boolean.valueOf(false))) {
                    properties.setProperty(autoFocusModeKey, ScanMode.Compatibility.name());
                } else {
                    properties.setProperty(autoFocusModeKey, ScanMode.Legacy.name());
                }

                // The caller's Properties object is changed in place; nothing is committed here.
                properties.remove("ZXING_AUTO_FOCUS_COMPATIBILITY_MODE");
            }
        }
    }

    // ============================================================================================
    // endregion
    // ============================================================================================

    // ============================================================================================
    // region Static helper methods
    // ============================================================================================

    public static String prefixKey(final String key) {
        // Builds a namespaced key, for example "BATCH_PAUSE" becomes "ZXING_BATCH_PAUSE". It is
        // static so that the static key fields can call it while the class initialises.
        return StringHelper.concat("ZXING_", key);
    }

    // ============================================================================================
    // endregion
    // ============================================================================================

}
