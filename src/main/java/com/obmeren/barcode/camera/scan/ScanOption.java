/*
 * A selectable scanner with a display title, lookup key, launch intent and built-in flag.
 */
package com.obmeren.barcode.camera.scan;

import android.content.Context;
import android.content.Intent;

import app.activities.AppItem;

public interface ScanOption extends AppItem {
    String getTitle();
    String getKey();
    Intent createIntent(Context context);
    boolean isBuiltIn();
}
