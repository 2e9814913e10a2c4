package app.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;

import app.common.AppUtils;
import app.support.ResourceReader;

import java.util.Set;

/**
 * Provides most methods to modify the settings saved in a specific {@link SharedPreferences} storage,
 * falling back to resource values where a setting is missing.
 */

public class ResourcePreferences extends PreferenceStore
{


    public ResourceReader reader;

    /**
     * Creates an instance and sets the default shared preferences of this application.
     *
     * @param autoCommit The flag that indicates whether every preferences change (set vs. commit) is done immediately or not.
     * @param context The application context
     */
    public ResourcePreferences(Context context, boolean autoCommit)
    {
        super(context, autoCommit);
        reader = new ResourceReader(context);
    }

    /**
     * Creates an instance and sets the default shared preferences of this application.
     *
     * @param sharedPreferences The shared preferences instance to be used. If <code>null</code>, the default shared preferences of this application is used.
     * @param autoCommit the flag that indicates whether every preferences change (set vs. commit) is done immediately or not.
     * @param context The application context
     */
    public ResourcePreferences(Context context, SharedPreferences sharedPreferences, boolean autoCommit)
    {
        super(context, sharedPreferences, autoCommit);
        reader = new ResourceReader(context);
    }

    /**
     * Checking contains lets a stored false be told apart from a missing key, which returns the
     * default.
     */
    public Boolean      getBooleanPref(String field, Boolean defaultValue)
    {
        return preferences.contains(field) 
                ? Boolean.valueOf(preferences.getBoolean(field, false)) 
                : defaultValue;
    }

    public String       getStringPref(String field, String defaultValue)
    {
        return preferences.getString(field, defaultValue);
    }

    public Set<String>  getStringSetPref(String field, Set<String> defaults) {
        return preferences.getStringSet(field, defaults);
    }

    /**
     * A stored preference wins; the resource is read only when the key is absent.
     */
    public Boolean getBooleanOrResource(String sField, int resourceId)
    {
        Boolean value = getBooleanPref(sField, (Boolean)null);
        if(value == null)
        {
            // string resources are parsed, other resources are read as booleans
            reader.resources.getValue(resourceId, reader.typedValue, true);
            // A string resource that is not a boolean gives false.
            value = reader.typedValue.type == TypedValue.TYPE_STRING
                    ? AppUtils.parseBooleanOr(reader.resources.getString(resourceId), Boolean.valueOf(false)).booleanValue()
                    : reader.resources.getBoolean(resourceId);
        }
        return value;
    }

    /**
     * A stored value that is not a valid long is treated like a missing one and falls back to the
     * resource.
     */
    public Long getLongOrResource(String field, int resourceId)
    {
        Long value = null;
        String sValue = preferences.getString(field, null);
        if (sValue != null)
        {
            try
            {
                value = Long.valueOf(sValue);
            }
            catch (NumberFormatException e)
            {
            }
        }
        if (value == null)
        {
            // string resources are parsed (0 if invalid), other resources are read as integers
            reader.resources.getValue(resourceId, reader.typedValue, true);
            long resourceValue;
            if (reader.typedValue.type == TypedValue.TYPE_STRING)
            {
                String sResource = reader.resources.getString(resourceId);
                // A string resource that does not parse, such as "abc", gives 0 rather than an
                // error.
                Long parsed = 0L;
                if (sResource != null)
                {
                    try
                    {
                        parsed = Long.valueOf(sResource);
                    }
                    catch (NumberFormatException e)
                    {
                    }
                }
                resourceValue = parsed;
            }
            else
            {
                // Non-string resources are read as int and widened, so values outside the int
                // range cannot come from here.
                resourceValue = reader.resources.getInteger(resourceId);
            }
            value = resourceValue;
        }
        return value;
    }

    public Integer getIntegerOrResource(String field, int resourceId)
    {
        // The integer is stored as a string; an absent or unparsable value falls back to the
        // resource.
        Integer value = AppUtils.parseIntegerOr(preferences.getString(field, null), (Integer) null);
        if (value == null)
        {
                value = Integer.valueOf(reader.getIntResource(resourceId));
        }
        return value;
    }


    public String getStringOrResource(String field, int resourceId)
    {
        String value = preferences.getString(field, null);
        if (value == null)
        {
            value = reader.resources.getString(resourceId);
        }
        return value;
    }

    public boolean putBooleanValue(String field, Object value)
    {
        // The value is stored as a real boolean; null or text other than a boolean gives false,
        // and the commit respects auto-commit.
        Boolean boolVal = AppUtils.parseBooleanOr(value == null ? null : value.toString(), Boolean.FALSE);
        getEditor().putBoolean(field, boolVal);
        return commit();
    }
}
