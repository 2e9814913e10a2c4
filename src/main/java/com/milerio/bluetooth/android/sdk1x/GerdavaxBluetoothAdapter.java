/*
 * Adapts the connection factory to a process-wide LocalBluetoothDevice singleton, reached through
 * the platform "bluetooth" system service. The first instance builds that singleton and its
 * broadcast receiver. Later instances only reattach the existing receiver to their own context, so
 * every adapter shares one local device and one map of remote devices. Client connections look up
 * or create a RemoteDevice for an address and hand it to a reflective connection. Server sockets
 * are not offered.
 */
package com.milerio.bluetooth.android.sdk1x;

import android.content.Context;
import android.util.Log;

import app.common.AppUtils;
import app.bluetooth.ConnectionException;
import app.bluetooth.PairableConnection;
import app.bluetooth.ServerConnector;
import app.bluetooth.reflect.ReflectiveBluetoothConnection;
import app.support.text.util.StringConcat;

import com.milerio.bluetooth.android.AndroidBluetoothAdapter;

import vendor.bluetooth.android.local.LocalBluetoothDevice;

public class GerdavaxBluetoothAdapter extends AndroidBluetoothAdapter {

	// ============================================================
	// Fields
	// ============================================================

	public LocalBluetoothDevice localDevice;

	// ============================================================
	// Constructor
	// ============================================================

	public GerdavaxBluetoothAdapter(Context context) {
		super(context);

		// The static localDevice decides whether this is the first construction in the process.
		// Static state outlives instances, so the setup branch runs only while that field is still
		// null.
		if (LocalBluetoothDevice.localDevice == null) {
			Log.d("LocalBluetoothDevice", "_localDevice is null");
			LocalBluetoothDevice.bluetoothService = context.getSystemService("bluetooth");
			LocalBluetoothDevice.bluetoothServiceClass = LocalBluetoothDevice.bluetoothService.getClass();
			try {
				AppUtils.getStaticField(LocalBluetoothDevice.bluetoothServiceClass, "SCAN_MODE_NONE");
				AppUtils.getStaticField(LocalBluetoothDevice.bluetoothServiceClass, "SCAN_MODE_CONNECTABLE");
				AppUtils.getStaticField(LocalBluetoothDevice.bluetoothServiceClass, "SCAN_MODE_CONNECTABLE_DISCOVERABLE");
			} catch (Exception e) {
				e.printStackTrace();
			}
			LocalBluetoothDevice.localDevice = new LocalBluetoothDevice();
			LocalBluetoothDevice.localDevice.context = context;

			// Replace a previously registered receiver
			LocalBluetoothDevice.BluetoothReceiver receiver = LocalBluetoothDevice.receiver;
			// A receiver from an earlier setup may still be registered, so it is unregistered
			// first. Any failure, such as the receiver not being registered with this context, is
			// swallowed so setup continues.
			if (receiver != null) {
				try {
					context.unregisterReceiver(receiver);
				} catch (Exception e) {
					// ignored
				}
			}
			LocalBluetoothDevice.receiver = new LocalBluetoothDevice.BluetoothReceiver(context);
		} else {
			Log.d("LocalBluetoothDevice", "_localDevice is NOT null");
			// Reuses the receiver made by the first instance and attaches it to this context. This
			// assumes the receiver was set whenever localDevice was.
			LocalBluetoothDevice.receiver.attach(context);
		}
		localDevice = LocalBluetoothDevice.localDevice;
	}

	// ============================================================
	// ConnectionFactory members
	// ============================================================

	@Override
	public ServerConnector openServer(String name) throws ConnectionException {
		throw new ConnectionException("Not yet supported");
	}

	@Override
	public boolean isEnabled() {
		try {
			// Any exception while querying the shared device is printed and reported as disabled
			// rather than thrown.
			return this.localDevice.isEnabled();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public PairableConnection openConnection(String address, boolean pairing) throws ConnectionException {
		try {
			// Reuse a known remote device or create and remember a new one
			LocalBluetoothDevice device = localDevice;
			LocalBluetoothDevice.RemoteDevice remoteDevice;
			// Remote devices are cached in the shared map by the exact address string. A second
			// call with the same address returns the same RemoteDevice object, while a differently
			// written address creates a new entry.
			if (device.remoteDevices.containsKey(address)) {
				remoteDevice = device.remoteDevices.get(address);
			} else {
				remoteDevice = device.new RemoteDevice(address, 0, (short) -32768);
				device.remoteDevices.put(address, remoteDevice);
			}
			// Provide the device to the reflective implementation
			return new ReflectiveBluetoothConnection(remoteDevice);
		} catch (Exception e) {
			// Any exception during lookup, creation or wrapping is rethrown as a
			// ConnectionException carrying the address and the cause.
			throw new ConnectionException(StringConcat.concat("Failed create remote device ", address), e);
		}
	}

}
