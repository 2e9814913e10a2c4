/*
 * Shows the about screen from its preference XML with only the common settings behaviour added.
 */
package com.milerio.android.preference;

import com.milerio.android.activity.CommonPreferences;
import com.milerio.android.bluescanner.full.R;

/**
 * The "about" settings screen: version, manual, news, videos, terms and privacy entries.
 */
public class PreferencesActivity_About extends CommonPreferences {

    public PreferencesActivity_About() {
        super(R.xml.preferences_about);
    }
}
