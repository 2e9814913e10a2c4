/*
 * Maps PreferenceStore calls onto SharedPreferences and prefixes every key, so "DATASOURCE_TYPE"
 * with prefix "STDIO." becomes "STDIO.DATASOURCE_TYPE". Ints are stored as strings, so getInt
 * parses a string entry.
 */
package app.config.storage;

import android.content.SharedPreferences;

import app.stdio.PreferenceStore;

import java.util.Set;

/**
 * A device settings interface to the Android preferences. The keys we get are prefixed
 * with the given prefix (like "STDIO.").
 */
public class PreferencesSettings implements PreferenceStore {
    public SharedPreferences preferences;
    /**
     * Null until commit() opens it. Every put writes through this editor, so commit() must come
     * first, and clear() then applies the batch.
     */
    public SharedPreferences.Editor editor = null;
    public String prefix;

    public PreferencesSettings(SharedPreferences preferences, String prefix) {
        this.preferences = preferences;
        this.prefix = (prefix == null) ? "" : prefix;
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(prefix + key, defValue);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        editor.putBoolean(prefix + key, value);
    }

    @Override
    public int getInt(String key, int defValue) {
        // An absent key falls back to the default's text, so defValue 5 gives "5" and then 5. A
        // stored non-numeric string throws NumberFormatException.
        String v = preferences.getString(prefix + key, Integer.toString(defValue));
        return Integer.parseInt(v);
    }

    @Override
    public void putInt(String key, int value) {
        editor.putString(prefix + key, Integer.toString(value));
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValue) {
        return preferences.getStringSet(prefix + key, defValue);
    }

    @Override
    public void putStringSet(String key, Set<String> value) {
        editor.putStringSet(prefix + key, value);
    }

    @Override
    public String getString(String key, String defValue) {
        return preferences.getString(prefix + key, defValue);
    }

    @Override
    public void putString(String key, String value) {
        editor.putString(prefix + key, value);
    }

    @Override
    public void clear() {
        // Applies the pending edits and releases the editor
        editor.apply();
        // Once the editor is dropped, another commit() is needed before further puts.
        editor = null;
    }

    @Override
    public void commit() {
        // Opens an editor if none is open yet
        if (editor == null) editor = preferences.edit();
    }
}
