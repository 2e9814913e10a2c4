/*
 * Adds typed getters that read the shared preferences directly, and put methods that stage a value
 * on the shared editor and then call commit. When autoCommit is on, commit writes the change and
 * clears the editor. When it is off, commit returns true and the change stays staged on the
 * editor.
 */
package app.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Provides methods to read and modify the settings held in a {@link SharedPreferences} storage.
 */
public class PreferenceStore extends PreferenceBase {

    public PreferenceStore(Context context, boolean autoCommit) {
        super(context, null, autoCommit);
    }

    public PreferenceStore(Context context, SharedPreferences sharedPreferences, boolean autoCommit) {
        super(context, sharedPreferences, autoCommit);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public Set<String> getStringSet(String key, Set<String> defValues) {
        return preferences.getStringSet(key,defValues);
    }

    public boolean putBoolean(String key, boolean value) {
        getEditor().putBoolean(key, value);
        return commit();
    }

    /**
     * A null value is passed to the editor's putString as null, which the editor treats as
     * removing the key.
     */
    public boolean putString(String key, Object value) {
        getEditor().putString(key, value == null ? null : value.toString());
        return commit();
    }

}
