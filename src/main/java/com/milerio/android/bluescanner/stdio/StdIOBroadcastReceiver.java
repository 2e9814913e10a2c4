package com.milerio.android.bluescanner.stdio;

import android.content.BroadcastReceiver;

/**
 * Receives the callbacks of the StdIO service for the active listener of the StdIOServiceManager:
 * it registers when the service connection opens and unregisters when it closes.
 */
public abstract class StdIOBroadcastReceiver extends BroadcastReceiver {

    /** The service connection is open: register for the StdIO callbacks. */
    public abstract void onStdInput();

    /** The service connection is closed: unregister. */
    public abstract void onStdClose();
}
