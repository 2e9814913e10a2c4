package app.stdio;

import java.util.Set;

/**
 * Simple Preference Store Interface. 
 */
public interface PreferenceStore
{
    /**
     * Callback interface.
     */
    @SuppressWarnings("javadoc")
    interface Callback {}
    
    /**
     * Commit the store to persistent storage. 
     */
    void commit();
    
    /**
     * Set a boolean preference.
     * 
     * @param key preference key
     * @param val preference value
     */
    void putBoolean(String key, boolean val);

    /**
     * Read a boolean preference.
     * 
     * @param key preference key
     * @param def default value
     * @return the preference value, or default value if not set.
     */
    boolean getBoolean(String key, boolean def);
    
    /**
     * Set an integer preference.
     * 
     * @param key preference key
     * @param val preference value
     */
    void putInt(String key, int val);

    /**
     * Read an integer preference.
     * 
     * @param key preference key
     * @param def default value
     * @return the preference value, or default value if not set.
     */
    int getInt(String key, int def);
    
    /**
     * Set a string preference.
     * 
     * @param key preference key
     * @param val preference value
     */
    void putString(String key, String val);

    /**
     * Read a string preference.
     * 
     * @param key preference key
     * @param def default value
     * @return the preference value, or default value if not set.
     */
    String getString(String key, String def);
    
    /**
     * Set a set of string preference.
     * 
     * @param key preference key
     * @param val preference values
     */
    void putStringSet(String key, Set<String> val);

    /**
     * Read a set of string preferences.
     * 
     * @param key preference key
     * @param def default values
     * @return the preference values, or default value if not set.
     */
    Set<String> getStringSet(String key, Set<String> def);
    
    
    /**
     * Clear all preferences in the store.
     */
    void clear();
}
