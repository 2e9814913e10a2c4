/*
 * Supplies the three identity strings the inherited remote service asks for, each read from the
 * hosting application cast to GetBlueDeviceApplication; that cast throws ClassCastException if the
 * service runs under any other application class.
 */
package com.milerio.android.bluescanner;

import com.milerio.android.getblue.device.GetBlueDeviceApplication;
import com.milerio.android.getblue.device.GetBlueDeviceRemoteService;

public class BluetoothService extends GetBlueDeviceRemoteService {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final String getLicenseKey() {
		return ((GetBlueDeviceApplication) super.getApplication()).getVersionName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final String getProductId() {
		return ((GetBlueDeviceApplication) super.getApplication()).getEditionName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final String getAppPackage() {
	    return ((GetBlueDeviceApplication) super.getApplication()).getAppPackage();
	}

}
