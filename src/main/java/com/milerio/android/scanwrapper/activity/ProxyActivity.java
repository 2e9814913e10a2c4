/*
 * Runs one scan round trip for ScanManager's current engine: onCreate starts the engine once, and
 * onActivityResult hands the result to the engine and closes.
 */
package com.milerio.android.scanwrapper.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.scanner.ZxingScanner;
import scan.manager.ScanManager;

/**
 * Invisible activity through which a scan engine is started from a context that is no activity:
 * it starts the engine named in the "" extra for a result and hands the result back to it.
 */
public class ProxyActivity extends Activity {

    public ZxingScanner scanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current engine must be a ZxingScanner, or this cast throws.
        scanner = (ZxingScanner) ScanManager.getInstance().engine;
        // After recreation the scan is already running, so it is not started again and the
        // activity only waits for its result. On a fresh start with an engine whose name differs
        // from the extra, the activity closes at once with no result.
        if (savedInstanceState == null && scanner.getName().equals(getIntent().getStringExtra(""))) {
            // The listener of the earlier call is kept, so none is passed here.
            scanner.startScanner(this, true, null);
        } else if (savedInstanceState == null) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        scanner.handleActivityResult(requestCode, resultCode, data);
        finish();
    }
}
