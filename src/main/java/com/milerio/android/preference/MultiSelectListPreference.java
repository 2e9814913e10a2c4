/*
 * Reads and writes a set of strings that is kept in SharedPreferences as one string joined by the
 * separator.
 */
package com.milerio.android.preference;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The multi-select value as older versions stored it: one string with the selected values joined
 * by ";".
 */
public final class MultiSelectListPreference {

    public static final String SEPARATOR = ";";

    private MultiSelectListPreference() {
    }

    /** The selected values stored under the key, null when nothing is stored. */
    public static Set<String> getValues(SharedPreferences preferences, String key) {
        String joined = preferences.getString(key, null);
        // split takes a regex, but ";" matches only itself. For example "a;b;a" gives {a, b} in
        // first-seen order, "a;b;" drops its trailing empty piece, and a value that contains ";"
        // comes back as two values.
        return joined == null ? null : new LinkedHashSet<String>(Arrays.asList(joined.split(SEPARATOR)));
    }

    /** The values joined for storing, null for no set. */
    public static String joinValues(Set<String> values) {
        return values == null ? null : String.join(SEPARATOR, values);
    }
}
