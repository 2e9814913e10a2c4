/*
 * Serves clients in other processes: writes run synchronously because super gets true, the
 * delegate is built with a RemoteBinder, and clients wrap the IBinder they receive in a
 * RemoteProxy.
 */
package com.milerio.getblue.android.service;

import android.content.Intent;
import android.os.IBinder;

import com.milerio.commons.logger.Logger;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.license.Licensable;

/**
 * GetBlue service accessed through IPC.
 *
 */
public class GetBlueServiceRemote extends GetBlueServiceAbstract {

	/**
	 * The logger of the service.
	 */
	static final Logger LOG = LoggerFactory.getLogger("GetBlueServiceRemote");

	private final RemoteBinder binder = new RemoteBinder(this);

	public GetBlueServiceRemote() {
		super(true);

		LOG.debug("--> GetBlueServiceRemote()");

		LOG.debug("<-- GetBlueServiceRemote()");
	}

	@Override
	protected final ServiceDelegate createDelegate(Licensable licensable) {
		return new ServiceDelegate(this, this.binder, licensable, this.getConfigName());
	}

	@Override
	public IBinder onBind(Intent intent) {
		LOG.debug("--> onBind()");

		LOG.debug("onBind");

		LOG.debug("<-- onBind()");

		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		LOG.debug("--> onDestroy()");

		// The binder's callbacks are killed after the base class has destroyed the delegate.
		this.binder.callbacks.kill();

		LOG.debug("<-- onDestroy()");
	}

	public static GetBlueServiceInterface asInterface(IBinder binder) {
		LOG.debug("getInterface " + binder);
		// Each call builds a new proxy around the given binder.
		return new RemoteProxy(binder);
	}

}
