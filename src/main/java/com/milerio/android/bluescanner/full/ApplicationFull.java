package com.milerio.android.bluescanner.full;

import com.milerio.android.bluescanner.TApplicationBase;

/**
 * Full-edition application class; only the displayed application name differs from the base.
 */
public class ApplicationFull extends TApplicationBase {
    /**
     * Gets the application name.
     * 
     * @return The application name.
     */
    @Override
    public String getAppDisplayName() {
        return this.getString(R.string.application_name_full);
    }
}
