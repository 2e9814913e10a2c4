/*
 * Wraps an app found through the package manager as a scan choice; its title is the app label with
 * an optional prefix, and it never reports itself as built-in.
 */
package com.obmeren.barcode.camera.scan;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import app.activities.AppEntry;

public class InstalledScanOption extends AppEntry implements ScanOption {
    /**
     * Put in front of the label by getTitle; the empty default leaves the title as the bare label.
     */
    public String prefix = "";

    public InstalledScanOption(PackageManager pm, ResolveInfo resInfo, String key) {
        super(pm, resInfo, key);
    }

    @Override
    public String getTitle() {
        return prefix + label;
    }

    @Override
    public Intent createIntent(Context context) {
        Intent intent = null;

        return intent;
    }

    @Override
    public boolean isBuiltIn() {
        return false;
    }
}
