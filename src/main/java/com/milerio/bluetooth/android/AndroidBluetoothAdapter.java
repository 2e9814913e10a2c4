package com.milerio.bluetooth.android;

import android.content.Context;

import app.bluetooth.ConnectionFactory;

/**
 * Base class for {@link ConnectionFactory} based on Android Bluetooth adapter.
 */
public abstract class AndroidBluetoothAdapter implements ConnectionFactory {

	/**
	 * Constructor of an Android specific Bluetooth adapter.
	 */
	public AndroidBluetoothAdapter(Context context) {
		// Do nothing here
	}

}
