/*
 * Runs the service inside the client's process: writes go through the asynchronous task because
 * super gets false, the delegate is built with a LocalBinder, and clients get the interface by
 * casting the IBinder from onBind.
 */
package com.milerio.getblue.android.service;

import android.content.Intent;
import android.os.IBinder;

import com.milerio.commons.logger.Logger;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.license.Licensable;

/**
 * GetBlue service bound within the same process.
 *
 */
public class GetBlueServiceLocal extends GetBlueServiceAbstract {

    private static final Logger LOG = LoggerFactory.getLogger("GetBlueServiceLocal");

    private final LocalBinder binder = new LocalBinder(this);

    public GetBlueServiceLocal() {
        super(false);
    }

    @Override
    protected final ServiceDelegate createDelegate(Licensable licensable) {
        return new ServiceDelegate(this, this.binder, licensable, this.getConfigName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The binder's listeners are cleared after the base class has destroyed the delegate.
        this.binder.listeners.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        LOG.debug("onBind");

        return binder;
    }

    /**
     * @param binder the binder returned by this service
     * @return the service interface of the binder
     */
    public static GetBlueServiceInterface asInterface(IBinder binder) {
        LOG.debug("getInterface " + binder);
        // Expects the IBinder that onBind of this service returned.
        return ((GetBlueServiceInterface) ((LocalBinder)binder));
    }
}
