/*
 * A scan choice built into the app, named by a string resource; whatever its key, it opens the
 * internal scanner preferences screen.
 */
package com.obmeren.barcode.camera.scan;

import android.content.Context;
import android.content.Intent;

import com.milerio.zxing.client.android.activity.CameraScannerInternalExtendedPreferences;

public class InternalScanOption implements ScanOption {
    public String key;
    public String title;

    public InternalScanOption(String key, Context context, int titleId) {
        this.key = key;
        // The title is resolved once here, so it keeps the language in effect when the option was
        // constructed.
        this.title = context.getString(titleId);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Intent createIntent(Context context) {
        Intent res = new Intent(context, CameraScannerInternalExtendedPreferences.class);
        return res;
    }

    @Override
    public boolean isBuiltIn() {
        return true;
    }
}
