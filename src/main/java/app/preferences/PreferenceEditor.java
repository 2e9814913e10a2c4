package app.preferences;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.milerio.android.preference.MultiSelectListPreference;

import app.common.AppUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Provides methods to modify the settings saved in a specific {@link SharedPreferences} storage.
 */

public class PreferenceEditor extends PreferencesBase
{


    public SharedPreferences preferences;
    public SharedPreferences.Editor 	editor;


    public PreferenceEditor(SharedPreferences preferences) {
        super();
        this.preferences = preferences;
        editor = null;
    }

    /**
     * Returns a {@link SharedPreferences.Editor Preference Editor}. A new editor is only created if the current editor has been committed;
     * otherwise the current editor is returned.
     *
     * @return The created or the current <code>SharedPreferences.Editor</code>.
     */
    public SharedPreferences.Editor 	getEditor()
    {
        if (editor == null)
        {
            editor = preferences.edit();
        }

        return editor;
    }


    /**
     * The stored text; a missing key throws.
     */
    public String getText(String sField) throws InvalidPreferenceException
    {
        return requireValue(sField, getStringValue(sField));
    }

    /**
     * The stored whole number as text; a missing key or another value throws.
     */
    public String getNumber(String sField) throws InvalidPreferenceException
    {
        String value = getText(sField);
        try
        {
            Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw new InvalidPreferenceException(sField, value, e);
        }
        return value;
    }

    /**
     * The stored text exactly as it is; a missing key throws.
     */
    public String getRawString(String sField) throws InvalidPreferenceException
    {
        return requireValue(sField, getStringRaw(sField));
    }

    /**
     * The stored flag as "true" or "false"; a missing key throws.
     */
    public String getFlagText(String sField) throws InvalidPreferenceException
    {
        return requireValue(sField, getBooleanAsString(sField));
    }

    private static String requireValue(String sField, String value) throws InvalidPreferenceException
    {
        if (value == null)
        {
            throw new InvalidPreferenceException("Missing preference '" + sField + "'");
        }
        return value;
    }

    public String getBooleanAsString(String sField)
    {
        if (!preferences.contains(sField))
        {
            return null;
        }
        // The contains check keeps a missing key as null instead of reading it as "false".
        return String.valueOf(preferences.getBoolean(sField, false));
    }

    public String getString(String field)
    {
        return preferences.getString(field, null);
    }

    public String getStringValue(String sField)
    {
        return preferences.getString(sField, null);
    }

    public String getStringOrNull(String sField)
    {
        return preferences.getString(sField, null);
    }

    public String getMultiSelect(String sField)
    {
        Set<String> selectedItems = MultiSelectListPreference.getValues(preferences, sField);
        return selectedItems == null? "" : AppUtils.joinSet(selectedItems, ";");
    }

    @SuppressLint("NewApi")
    public  String getStringSetJoined(String key)
    {
        // A missing key gives an empty set and so an empty joined string, not null.
        return AppUtils.joinSet(preferences.getStringSet(key, new HashSet<String>()),";"); //$NON-NLS-1$
    }

    public String getStringRaw(String key)
    {
        String sValue = preferences.getString(key, null);
        return sValue;
    }

    @SuppressLint("NewApi")
    public void 	putStringSet(String key, String joinedStrings)
    {
        Set<String> stringSet = null;
        if (joinedStrings != null)
        {
            stringSet = new HashSet<String>();
            // null removes the key; an empty string stores a set with one empty element, because
            // "".split(";") gives [""].
            Collections.addAll(stringSet, joinedStrings.split(";"));
        }

        getEditor().putStringSet(key, stringSet);
    }

    public void putString(String sKey, String value)
    {
        getEditor().putString(sKey, value);
    }

    /**
     * Commits any changes to the preferences.
     */
    public void commit()
    {
        // Commits only when something was edited, then drops the editor so the next edit starts a
        // fresh batch.
        if (editor != null)
        {
            editor.commit();
            editor = null;
        }
    }

    public  String  getStringAsIs(String sField)
    {
        return preferences.getString(sField, null);
    }

    public void         putMultiSelect(String sField, String value)
    {
        Set<String> selectedItems = null;
        if (value != null)
        {
            selectedItems = new HashSet<String>();
            // Values are split on ';' and deduplicated by the set before being joined in the
            // multi-select format.
            Collections.addAll(selectedItems, value.split(";"));
        }

        String multiSelectValue = MultiSelectListPreference.joinValues(selectedItems);
        getEditor().putString(sField, multiSelectValue);
    }
}
