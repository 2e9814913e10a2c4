/*
 * Adapts a JSONArray to the PreferenceStore interface by position. Puts append values in call
 * order, and gets read them back through one shared cursor, ignoring every key. A reader must
 * therefore ask for settings in exactly the order they were written.
 */
package app.config.storage;

import app.stdio.PreferenceStore;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonSettings implements PreferenceStore {
    public JSONArray values;
    /**
     * Cursor of the next element to read. It starts at 0 and is never reset, so one instance
     * supports a single read pass.
     */
    public int index;

    public JsonSettings(JSONArray values) {
        this.values = values;
        this.index = 0;
    }

    public JsonSettings() {
        this.values = new JSONArray();
        this.index = 0;
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        try {
            // index++ advances the cursor before the read, so a missing or wrongly typed element
            // still uses up its slot and returns defValue, which keeps later reads aligned.
            return values.getBoolean(index++);
        }
        catch (JSONException e) {
            return defValue;
        }
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(value);
    }

    @Override
    public int getInt(String key, int defValue) {
        try {
            return values.getInt(index++);
        }
        catch (JSONException e) {
            return defValue;
        }
    }

    @Override
    public void putInt(String key, int value) {
        values.put(value);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValue) {
        try {
            // A string set is stored as a nested array and rebuilt into a HashSet, so element
            // order and duplicates are not kept.
            JSONArray v = values.getJSONArray(index++);
            Set<String> r = new HashSet<>();
            for (int i=0; i < v.length(); i++) {
                String s = (String)v.get(i);
                r.add(s);
            }
            return r;
        }
        catch (JSONException e) {
            return defValue;
        }
    }

    @Override
    public void putStringSet(String key, Set<String> value) {
        values.put(new JSONArray(value));
    }

    @Override
    public String getString(String key, String defValue) {
        try {
            return values.getString(index++);
        }
        catch (JSONException e) {
            return defValue;
        }
    }

    @Override
    public void putString(String key, String value) {
        values.put(value);
    }

    @Override
    public void clear() {
        // Values are appended to the array immediately, nothing to apply
    }

    @Override
    public void commit() {
        // The array needs no editor
    }
}
