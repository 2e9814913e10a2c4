/*
 * Variant of the platform adapter whose client connections are made by
 * InsecureBluetoothConnection, which also receives the caller's pairing flag. Construction, server
 * sockets and the enabled check are inherited unchanged.
 */
package com.milerio.bluetooth.android.sdk2x;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.bluetooth.ConnectionException;
import app.bluetooth.PairableConnection;
import app.bluetooth.socket.InsecureBluetoothConnection;

@SuppressLint("NewApi")
public class OfficialBluetoothAdapterV10 extends OfficialBluetoothAdapter {

	// ============================================================
	// Constructor
	// ============================================================

	public OfficialBluetoothAdapterV10(Context context) throws ConnectionException {
		super(context);
	}

	// ============================================================
	// ConnectionFactory members
	// ============================================================

	@Override
	public PairableConnection openConnection(String address, boolean pairing) {
		// Get the remote device
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

		// Return the appropriate connection
		return new InsecureBluetoothConnection(bluetoothAdapter, device, pairing);
	}

}
