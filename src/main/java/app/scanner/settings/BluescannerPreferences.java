/*
 * Defines the Bluescanner preference keys and registers their types and defaults along with the
 * preference screens. It also carries older stored settings forward to the current key names.
 * Every key except DATA_SOURCE_KEY and the connection keys is built by prefixed, so they all share
 * one namespace. createDefaults builds a filter instance whose registered fields and XML screens
 * describe the settings. migrate rewrites a live preference store and upgrade rewrites a
 * Properties set, both through the same ordered version steps. upgrade also records the version it
 * read in storedVersion, which the StdIO filter reads later to decide on its own migration.
 */
package app.scanner.settings;

import android.content.Context;
import android.os.Build;

import app.preferences.InvalidPreferenceException;
import app.preferences.PreferencesFilterBase;
import app.preferences.ResourcePreferences;
import app.config.AppConfig;
import app.config.stdio.StdIoSettingsModule;

import com.milerio.android.bluescanner.full.R;

import java.util.Properties;

/**
 * Preferences filter for the BLUESCANNER namespace; of the key constants below, only those passed
 * to addField in createDefaults get a registered type.
 */
public class BluescannerPreferences extends PreferencesFilterBase
{
    /**
     * Holds the version read by the last upgrade call and is shared through the class. -1 means
     * upgrade has not run, and StdIoPreferencesFilter then reads VERSION_KEY itself. migrate never
     * sets this field.
     */
    public static int storedVersion = -1;
    
    /**
     * Key under which the preferences version number is kept; it is handed to the base class in
     * the constructor and read back by StdIoPreferencesFilter.
     */
    public static final String VERSION_KEY = prefixed("VERSION"); 
    public static final String INPUTFORM_DETAIL_KEY = prefixed("INPUTFORM_DETAIL");
    public static final String INPUTFORM_TYPE_KEY = prefixed("INPUTFORM_TYPE");
    public static final String INPUTFORM_NAME_KEY = prefixed("INPUTFORM_NAME");
    public static final String SCAN_DEVICE_DETAIL_KEY = prefixed("SCAN_DEVICE_DETAIL");
    public static final String SCAN_DEVICE_INTERNAL_DETAIL_KEY = prefixed("SCAN_DEVICE_INTERNAL_DETAIL");
    public static final String SCAN_DEVICE_HARDWARE_DETAIL_KEY = prefixed("SCAN_DEVICE_HARDWARE_DETAIL");
    public static final String SCAN_DEVICE_EXTERNAL_DETAIL_KEY = prefixed("SCAN_DEVICE_EXTERNAL_DETAIL");
    public static final String DISPLAY_NAME_KEY = prefixed("DISPLAY_NAME");
    public static final String SCAN_DEVICE_1_KEY = prefixed("SCAN_DEVICE_1");
    public static final String SCAN_DEVICE_2_KEY = prefixed("SCAN_DEVICE_2");
    public static final String BATCH_SCAN_ENABLED_KEY = prefixed("BATCH_SCAN_ENABLED");
    public static final String BATCH_SCAN_PAUSE_KEY = prefixed("BATCH_SCAN_PAUSE");
    public static final String PREFIX_KEY = prefixed("PREFIX");
    public static final String SUFFIX_KEY = prefixed("SUFFIX");
    public static final String HW_UNITECH_PA700_SCAN_DURATION_KEY = prefixed("HW_UNITECH_PA700_SCAN_DURATION");
    public static final String HW_UNITECH_PA700_ENABLE_SCAN_SERVICE_KEY = prefixed("HW_UNITECH_PA700_ENABLE_SCAN_SERVICE");   
    public static final String HISTORY_DETAIL_KEY = prefixed("HISTORY_DETAIL");
    public static final String MAX_LOG_SIZE_KEY = prefixed("MAX_LOG_SIZE");
    public static final String HISTORY_ACTIVITY_KEY = prefixed("HISTORY_ACTIVITY");
    public static final String HISTORY_SIZE_KEY = prefixed("HISTORY_SIZE");
    public static final String HISTORY_CLEAR_KEY = prefixed("HISTORY_CLEAR");
    public static final String HISTORY_MAX_UNSENT_KEY = prefixed("HISTORY_MAX_UNSENT");
    public static final String SEND_ERRORS_MAX_KEY = prefixed("SEND_ERRORS_MAX");
    public static final String OFFLINE_RETRY_INTERVAL_KEY = prefixed("OFFLINE_RETRY_INTERVAL");
    public static final String HISTORY_RESPONSE_TIMEOUT_KEY = prefixed("HISTORY_RESPONSE_TIMEOUT");
    public static final String HISTORY_RESPONSE_REQUIRED_KEY = prefixed("HISTORY_RESPONSE_REQUIRED");
    public static final String RESPONSE_DETAIL_KEY = prefixed("RESPONSE_DETAIL");
    public static final String SHOW_RESPONSE_KEY = prefixed("SHOW_RESPONSE");
    public static final String SHOW_RESPONSE_SELECT_KEY = prefixed("SHOW_RESPONSE_SELECT");
    public static final String RESPONSE_CUSTOM_DISPLAY_KEY = prefixed("RESPONSE_CUSTOM_DISPLAY");
    public static final String HISTORY_RESPONSE_NOT_AFTER_S_KEY = prefixed("HISTORY_RESPONSE_NOT_AFTER_S");
    public static final String DISALLOW_CLOSE_FOR_S_KEY = prefixed("DISALLOW_CLOSE_FOR_S");
    public static final String SHOW_RESPONSE_FOR_S_KEY = prefixed("SHOW_RESPONSE_FOR_S");
    public static final String HISTORY_RESPONSE_CHARSET_KEY = prefixed("HISTORY_RESPONSE_CHARSET");
    public static final String USE_CONNECTION_KEY = prefixed("USE_CONNECTION");
    public static final String ASK_FOR_SETTINGS_KEY = prefixed("ASK_FOR_SETTINGS");
    
    /**
     * Connection keys are built from the StdIO module's key for device 0 instead of prefixed, so
     * they sit outside the BLUESCANNER namespace; CONNECTION_TYPE_KEY appends ".TYPE" to that
     * prefix.
     */
    public static final String CONNECTION_PREFIX = StdIoSettingsModule.deviceKey(0);
    public static final String CONNECTION_TYPE_KEY = CONNECTION_PREFIX + "." + "TYPE";
    /** The device type as StdIoPreferences.readDeviceType reads it. */
    public static final String DATA_SOURCE_KEY = "STDIO.DATASOURCE_TYPE";
    
    public static final String HOST_PORT_KEY = prefixed("HOST_PORT");
    public static final String CONNECTIONS_KEY = prefixed("CONNECTIONS");
    public static final String MANUAL_INPUT_ENABLED_KEY = prefixed("MANUAL_INPUT_ENABLED");
    public static final String FEEDBACK_SUCCESS_KEY = prefixed("FEEDBACK_SUCCESS");
    public static final String FEEDBACK_FAILURE_KEY = prefixed("FEEDBACK_FAILURE");
    public static final String FEEDBACK_STATUS_CHANGE_KEY = prefixed("FEEDBACK_STATUS_CHANGE");
    public static final String STANDBY_ENABLED_KEY = prefixed("STANDBY_ENABLED");
    public static final String LOCK_CONFIG_DETAIL_KEY = prefixed("LOCK_CONFIG_DETAIL");
    public static final String LOCK_CONFIG_ENABLED_KEY = prefixed("LOCK_CONFIG_ENABLED");
    public static final String LOCK_CONFIG_PASSWORD_KEY = prefixed("LOCK_CONFIG_PASSWORD");
    public static final String LOCK_CONFIG_SETTINGS_KEY = prefixed("LOCK_CONFIG_SETTINGS");
    public static final String LOCK_CONFIG_FORM_EDITOR_KEY = prefixed("LOCK_CONFIG_FORM_EDITOR");
    public static final String LOCK_CONFIG_FORM_SELECTION_KEY = prefixed("LOCK_CONFIG_FORM_SELECTION");
    public static final String LOCK_CONFIG_CONNECTIONS_KEY = prefixed("LOCK_CONFIG_CONNECTIONS");
    public static final String MANUAL_KEY = prefixed("MANUAL");
    public static final String BLOG_KEY = prefixed("BLOG");
    public static final String SCREEN_ORIENTATION_TYPE_KEY = prefixed("SCREEN_ORIENTATION_TYPE");
    public static final String INFORM_CHANGE_SERVER_KEY = prefixed("INFORM_CHANGE_SERVER");
    public static final String IO_ONLINE_KEY = prefixed("IO_ONLINE");
    public static final String SOUND_SUCCESS_KEY = prefixed("SOUND_SUCCESS");
    public static final String SOUND_FAILURE_KEY = prefixed("SOUND_FAILURE");
    public static final String INPUTFORM_KEY = prefixed("INPUTFORM");
    public static final String ZXING_BATCH_ENABLED_KEY = prefixed("ZXING_BATCH_ENABLED");
    public static final String ZXING_BATCH_PAUSE_KEY = prefixed("ZXING_BATCH_PAUSE");

    /**
     * Passes the namespace, the key that holds the version and the version number. Keep that
     * number in step with the highest threshold in migrate and upgrade and with the 310 that
     * StdIoPreferencesFilter compares against.
     */
    public BluescannerPreferences()
    {
        // 310 is the current preferences version
        super("BLUESCANNER", VERSION_KEY, 310);
    }
    
    /**
     * Creates a preferences filter instance with all required preference keys registered
     * with their types and defaults. In addition, this instance contains the registered
     * preferences screens.
     * 
     * @param context Current context.
     * 
     * @return An instance of BluescannerPreferences, with registered keys of name and type.
     */
    public static BluescannerPreferences createDefaults(Context context)
    {
        // The instance is created before the try so that it can still be returned when a
        // registration throws.
        final BluescannerPreferences defaults = new BluescannerPreferences();
        try
        {
            // Populate with default values.
            final String defaultInputFormType = context.getString(R.string.bluescanner_preferences_INPUTFORM_TYPE);
            final String defaultInputFormName = context.getString(R.string.bluescanner_preferences_INPUTFORM_NAME);

            defaults.addField(INPUTFORM_TYPE_KEY, DataType.DT_STRING, defaultInputFormType);
            defaults.addField(INPUTFORM_NAME_KEY, DataType.DT_STRING, defaultInputFormName);
            // The display name defaults to the device model reported by android.os.Build.
            defaults.addField(DISPLAY_NAME_KEY, DataType.DT_STRING, Build.MODEL);
            // The two-argument addField registers a key with its type only, with no explicit
            // default.
            defaults.addField(SCAN_DEVICE_1_KEY, DataType.DT_STRING);
            defaults.addField(SCAN_DEVICE_2_KEY, DataType.DT_STRING);
            defaults.addField(BATCH_SCAN_ENABLED_KEY, DataType.DT_BOOLEAN);
            defaults.addField(BATCH_SCAN_PAUSE_KEY, DataType.DT_INT);
            defaults.addField(PREFIX_KEY, DataType.DT_STRING);
            defaults.addField(SUFFIX_KEY, DataType.DT_STRING);
            defaults.addField(HW_UNITECH_PA700_SCAN_DURATION_KEY, DataType.DT_INT);
            defaults.addField(HW_UNITECH_PA700_ENABLE_SCAN_SERVICE_KEY, DataType.DT_BOOLEAN);
            defaults.addField(MAX_LOG_SIZE_KEY, DataType.DT_INT);
            defaults.addField(HISTORY_SIZE_KEY, DataType.DT_INT);
            defaults.addField(HISTORY_MAX_UNSENT_KEY, DataType.DT_INT);
            defaults.addField(SEND_ERRORS_MAX_KEY, DataType.DT_INT);
            defaults.addField(OFFLINE_RETRY_INTERVAL_KEY, DataType.DT_INT);
            defaults.addField(HISTORY_RESPONSE_TIMEOUT_KEY, DataType.DT_INT);
            defaults.addField(HISTORY_RESPONSE_REQUIRED_KEY, DataType.DT_BOOLEAN);
            defaults.addField(SHOW_RESPONSE_KEY, DataType.DT_BOOLEAN);
            defaults.addField(SHOW_RESPONSE_SELECT_KEY, DataType.DT_STRING);
            defaults.addField(RESPONSE_CUSTOM_DISPLAY_KEY, DataType.DT_BOOLEAN);
            defaults.addField(HISTORY_RESPONSE_NOT_AFTER_S_KEY, DataType.DT_INT);
            defaults.addField(DISALLOW_CLOSE_FOR_S_KEY, DataType.DT_INT);
            defaults.addField(SHOW_RESPONSE_FOR_S_KEY, DataType.DT_INT);
            defaults.addField(HISTORY_RESPONSE_CHARSET_KEY, DataType.DT_STRING);
            defaults.addField(USE_CONNECTION_KEY, DataType.DT_BOOLEAN);
            defaults.addField(ASK_FOR_SETTINGS_KEY, DataType.DT_BOOLEAN);
            defaults.addField(MANUAL_INPUT_ENABLED_KEY, DataType.DT_BOOLEAN);

            // The three feedback keys are registered as string sets, which SharedPreferences
            // supports from API level 11.
            defaults.addField(FEEDBACK_SUCCESS_KEY, DataType.DT_STRINGSET_API_V11);
            defaults.addField(FEEDBACK_FAILURE_KEY, DataType.DT_STRINGSET_API_V11);
            defaults.addField(FEEDBACK_STATUS_CHANGE_KEY, DataType.DT_STRINGSET_API_V11);
            
            defaults.addField(STANDBY_ENABLED_KEY, DataType.DT_BOOLEAN);
            defaults.addField(LOCK_CONFIG_PASSWORD_KEY, DataType.DT_STRING, "");
            // Lock defaults come from boolean resources and are stored as text; for example, a
            // resource value of true becomes the default "true".
            defaults.addField(LOCK_CONFIG_SETTINGS_KEY, DataType.DT_BOOLEAN, String.valueOf(context.getResources().getBoolean(R.bool.bluescanner_preferences_LOCK_CONFIG_SETTINGS)));
            defaults.addField(LOCK_CONFIG_FORM_EDITOR_KEY, DataType.DT_BOOLEAN, String.valueOf(context.getResources().getBoolean(R.bool.bluescanner_preferences_LOCK_CONFIG_FORM_EDITOR)));
            defaults.addField(LOCK_CONFIG_FORM_SELECTION_KEY, DataType.DT_BOOLEAN, String.valueOf(context.getResources().getBoolean(R.bool.bluescanner_preferences_LOCK_CONFIG_FORM_SELECTION)));
            // The connections lock is registered only in the office mode.
            if (AppConfig.loadAppMode(context) == AppConfig.AppMode.OFFICE)
            {
                defaults.addField(LOCK_CONFIG_CONNECTIONS_KEY, DataType.DT_BOOLEAN, String.valueOf(context.getResources().getBoolean(R.bool.bluescanner_preferences_LOCK_CONFIG_CONNECTIONS)));
            }
            
            defaults.addField(SCREEN_ORIENTATION_TYPE_KEY, DataType.DT_STRING, "AUTO");
            defaults.addField(INFORM_CHANGE_SERVER_KEY, DataType.DT_BOOLEAN);
            defaults.addField(IO_ONLINE_KEY, DataType.DT_BOOLEAN);
            
            // The XML preference screens are registered only if every addField call above
            // succeeded, because an exception jumps straight to the catch.
            defaults.addResource(R.xml.preferences);
            defaults.addResource(R.xml.preferences_about);
            defaults.addResource(R.xml.preferences_history);
            defaults.addResource(R.xml.preferences_response);
            defaults.addResource(R.xml.preferences_scan_device);
            defaults.addResource(R.xml.preferences_scanner_external);
            defaults.addResource(R.xml.preferences_scanner_hw_unitech_pa700);
            defaults.addResource(R.xml.camera_scanner_internal_activity);
        }
        catch (InvalidPreferenceException e)
        {
            // A failing registration is only logged. Fields added before it stay, the remaining
            // fields and all screens are skipped, and the partly filled instance is still
            // returned.
            log.info(e.getMessage());
        }
        
        return defaults;
    }
    
    /**
     * Renames keys in a live preference store through cumulative version steps, applied in
     * ascending order: each block runs when the stored version is below its threshold. For
     * example, a stored version of 20 skips the first two blocks and runs the steps for 31 and
     * 310, while a store at version 0 runs all four.
     */
    @Override
    public void migrate(ResourcePreferences preferences)
    {
        int value = this.readInternalVersion(preferences);
        if (value < 1)
        {
            // The current key comes first and the older name second. These oldest names join words
            // with an underscore rather than the dot that prefixed adds, e.g. BLUESCANNER_PREFIX
            // versus BLUESCANNER.PREFIX.
            replaceLegacyField(preferences, PREFIX_KEY, "BLUESCANNER_PREFIX");
            replaceLegacyField(preferences, SUFFIX_KEY, "BLUESCANNER_SUFFIX");

            replaceLegacyField(preferences, FEEDBACK_SUCCESS_KEY, "BLUESCANNER_SOUND_SUCCESS");
            replaceLegacyField(preferences, FEEDBACK_FAILURE_KEY, "BLUESCANNER_SOUND_FAILURE");
            replaceLegacyField(preferences, HISTORY_SIZE_KEY, "BLUESCANNER_HISTORY_SIZE");
            // This old name carries no namespace at all, unlike the current
            // MANUAL_INPUT_ENABLED_KEY.
            replaceLegacyField(preferences, MANUAL_INPUT_ENABLED_KEY, "MANUAL_INPUT_ENABLED");
            
            replaceLegacyField(preferences, SCREEN_ORIENTATION_TYPE_KEY, "BLUESCANNER_SCREEN_ORIENTATION_TYPE");
            replaceLegacyField(preferences, MANUAL_KEY, "BLUESCANNER_MANUAL");
        }
        if (value < 10)
        {
            // This step and the first block both target the feedback keys, so for a version-0
            // store the two renames run one after the other in this order.
            replaceLegacyField(preferences, FEEDBACK_SUCCESS_KEY, SOUND_SUCCESS_KEY);
            replaceLegacyField(preferences, FEEDBACK_FAILURE_KEY, SOUND_FAILURE_KEY);
        }
        if (value < 31)
        {
            replaceLegacyField(preferences, INPUTFORM_NAME_KEY, INPUTFORM_KEY);
        }
        if (value < 310)
        {
            // This is the last step, so a store already at 310 or above passes through migrate
            // unchanged.
            replaceLegacyField(preferences, BATCH_SCAN_ENABLED_KEY, ZXING_BATCH_ENABLED_KEY);
            replaceLegacyField(preferences, BATCH_SCAN_PAUSE_KEY, ZXING_BATCH_PAUSE_KEY);
        }
    }

    /**
     * Applies the same renames as migrate, but to a Properties set, so any change to one method's
     * steps must be mirrored in the other. Unlike migrate, it stores the version it reads in the
     * static storedVersion before renaming. StdIoPreferencesFilter can then reuse that value
     * instead of reading VERSION_KEY again.
     */
    @Override
    public void upgrade(Properties properties)
    {
        storedVersion = readVersion(properties);
        
        if (storedVersion < 1)
        {
            // renameProperty takes the same argument order as replaceLegacyField: the current key,
            // then the older name.
            renameProperty(properties, PREFIX_KEY, "BLUESCANNER_PREFIX");
            renameProperty(properties, SUFFIX_KEY, "BLUESCANNER_SUFFIX");

            renameProperty(properties, FEEDBACK_SUCCESS_KEY, "BLUESCANNER_SOUND_SUCCESS");
            renameProperty(properties, FEEDBACK_FAILURE_KEY, "BLUESCANNER_SOUND_FAILURE");
            renameProperty(properties, HISTORY_SIZE_KEY, "BLUESCANNER_HISTORY_SIZE");
            renameProperty(properties, MANUAL_INPUT_ENABLED_KEY, "MANUAL_INPUT_ENABLED");
            
            renameProperty(properties, SCREEN_ORIENTATION_TYPE_KEY, "BLUESCANNER_SCREEN_ORIENTATION_TYPE");
            renameProperty(properties, MANUAL_KEY, "BLUESCANNER_MANUAL");
        }
        if (storedVersion < 10)
        {
            renameProperty(properties, FEEDBACK_SUCCESS_KEY, SOUND_SUCCESS_KEY);
            renameProperty(properties, FEEDBACK_FAILURE_KEY, SOUND_FAILURE_KEY);
        }
        if (storedVersion < 31)
        {
            renameProperty(properties, INPUTFORM_NAME_KEY, INPUTFORM_KEY);
        }
        if (storedVersion < 310)
        {
            renameProperty(properties, BATCH_SCAN_ENABLED_KEY, ZXING_BATCH_ENABLED_KEY);
            renameProperty(properties, BATCH_SCAN_PAUSE_KEY, ZXING_BATCH_PAUSE_KEY);
        }
    }
    
    /**
     * Builds a namespaced key; for example, prefixed("PREFIX") gives "BLUESCANNER.PREFIX". The
     * static key constants call it during class initialisation, which works because it reads no
     * static fields.
     */
    public static String prefixed(String preferenceName)
    {
        return "BLUESCANNER." + preferenceName;
    }
}
