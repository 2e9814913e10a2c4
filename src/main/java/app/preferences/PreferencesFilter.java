/*
 * Filter contract: initialize attaches the store; loadFromFile copies a file's values into a
 * store.
 */
package app.preferences;

import app.support.PropertyGroup;

public interface PreferencesFilter
{
    public abstract void initialize(ResourcePreferences store);

    public abstract void loadFromFile(PropertyGroup src, ResourcePreferences dest) throws InvalidPreferenceException;

    //TODO Export???
}
