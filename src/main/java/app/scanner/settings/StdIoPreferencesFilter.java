/*
 * Extends the StdIO settings module so that, after the base migration or device import, stored
 * device settings are brought up to the current Bluescanner preferences version. Both entry points
 * take the version from BluescannerPreferences.storedVersion when upgrade has set it, and
 * otherwise read VERSION_KEY themselves. They call migrateFrom for any value other than 310.
 * migrateFrom loads the devices, replaces one old default host address for versions below 34 in
 * office mode, and saves the devices back.
 */
package app.scanner.settings;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;

import app.common.AppUtils;
import app.preferences.InvalidPreferenceException;
import app.preferences.ResourcePreferences;
import app.config.AppConfig.AppMode;
import app.support.PropertyGroup;
import app.log.LogManager;
import app.log.Logger;
import app.config.stdio.DeviceConfigStore;
import app.config.stdio.StdIoSettingsModule;
import device.connection.DeviceSettings;
import device.error.FormatException;
import device.error.MissingKeyException;
import app.connection.AbstractServerConfig;

import com.milerio.android.bluescanner.full.R;

import java.util.Properties;

/**
 * 
 * Preferences filter specific to StdIO.
 * 
 *
 */
public class StdIoPreferencesFilter extends StdIoSettingsModule
{
    
    public static final Logger LOG = LogManager.getLogger("PreferencesFilterStdIO");

    public Context context;
    
    /**
     * Creates a new instance.
     * 
     * @param context Bluescanner context.
     */
    public StdIoPreferencesFilter(Context context)
    {
        super();
        // Keeps the application context rather than the one passed in; a null context stays null.
        this.context = context != null ? context.getApplicationContext() : context;
    }

    @Override
    public void migrateLegacyPrefs(ResourcePreferences preferences)
    {
        super.migrateLegacyPrefs(preferences);
        
        int storedVersion = BluescannerPreferences.storedVersion;
        if(storedVersion == -1)
        {
            // Falls back to the version string in the live store, passing -1 as the value to use
            // when it cannot be read as an integer.
            storedVersion = AppUtils.parseIntegerOr(preferences.preferences.getString(BluescannerPreferences.VERSION_KEY, null), storedVersion);
        }
        // 310 is the current preferences version
        if(storedVersion != 310)
        {
            // Any other value triggers migration, including -1 for an unknown version.
            migrateFrom(storedVersion);
        }
    }

    public final AppMode getAppMode()
    {
        Resources res = context.getResources();
        TypedValue outValue = new TypedValue();
        // The mode comes from a string resource, and WIRELESS is used when that string names no
        // AppMode.
        return AppUtils.parseEnumOr(AppMode.class, res.getString(R.string.bluescanner_param_appmode), AppMode.WIRELESS);
    }

    public final void migrateFrom(int legacyVersion)
    {
        try
        {
            DeviceConfigStore deviceConfigStore = new DeviceConfigStore(context);
            DeviceSettings deviceSettings = deviceConfigStore.loadDevices();
            
            // The devices are saved on every call, even when no fix applies. For example,
            // legacyVersion -1 in office mode gets the fix, while 40 is only loaded and saved
            // again.
            if(legacyVersion < 34 && getAppMode() == AppMode.OFFICE)
                fixDefaultHostName(deviceSettings);
            
            // Save migrated devices
            deviceConfigStore.saveDevices(deviceSettings);
        }
        catch (MissingKeyException | FormatException e)
        {
            // When loading or saving throws one of these, the error is logged and migration stops
            // there.
            LOG.info(String.format("Error migrating StdIO configuration: %s", e.getMessage()));
        }
    }

    @Override
    public void importDevices(PropertyGroup data, ResourcePreferences preferences) throws InvalidPreferenceException
    {
        super.importDevices(data, preferences);
        
        Properties properties = data.properties;
        int storedVersion = BluescannerPreferences.storedVersion;
        if(storedVersion == -1)
        {
            // A missing or malformed version ends up as -1, which counts as older than every step.
            String versionString = properties.getProperty(BluescannerPreferences.VERSION_KEY, "-1");
            try
            { 
                storedVersion = Integer.parseInt(versionString);
            }
            catch (NumberFormatException e)
            {
                storedVersion = -1;
            }
        }
        
        if(storedVersion != 310)
            this.migrateFrom(storedVersion);
    }
    
    public final void fixDefaultHostName (DeviceSettings deviceSettings)
    {
        // Datasource types that carry a server configuration
        int datasourceType = deviceSettings.datasourceType.ordinal();
        if (datasourceType == 2 || datasourceType == 3 || datasourceType == 5 || datasourceType == 7)
        {
            AbstractServerConfig serverConfig = (AbstractServerConfig) deviceSettings.datasourceSettings;
            // Only an address equal to this exact literal is replaced with the resource host name.
            // The cast above assumes that these datasource ordinals carry an AbstractServerConfig.
            if (TextUtils.equals(serverConfig.address, "legacy-prod00.example"))
                serverConfig.setAddress(context.getString(R.string.bluescanner_preferences_HOST_NAME));
        }
    }
    
}
