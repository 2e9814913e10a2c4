package app.stdio;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Set of string names.
 */
public class NameSet
{
    /**
     * Set of names
     */
    public Set<String> names;
    
    /**
     * Constructor. 
     * @param list initial list
     */
    public NameSet(String[] list)
    {
        // Duplicates in the list collapse into one name; a null list throws.
        super();
        // Copy list values.
        names = new HashSet<String>(Arrays.asList(list));
    }
    
    /**
     * Load list from a preference store.
     * 
     * @param prefs the Preference Store
     * @param key preference key
     * @param def default values
     */
    public void loadFrom(PreferenceStore prefs, String key, NameSet def)
    {
        // Replaces the set with whatever the store returns, possibly the default's own set object
        // rather than a copy.
        names = prefs.getStringSet(key, def.names);
    }
    
    /**
     * Copy constructor
     * @param other external
     */
    public NameSet(NameSet other)
    {
        super();
        names = new HashSet<String>(other.names);
    }
    
        
}
