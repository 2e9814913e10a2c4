/*
 * Implements the connection factory on the platform BluetoothAdapter API. The constructor fetches
 * the default adapter and fails with a ConnectionException on hardware without one, so later
 * methods use the field without a null check. Servers listen on an RFCOMM socket registered under
 * the given service name and SPP_UUID. Client connections wrap a remote BluetoothDevice in a
 * socket-based connection. The adapter field is public so subclasses can build other connection
 * types on it.
 */
package com.milerio.bluetooth.android.sdk2x;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Context;

import app.bluetooth.ConnectionException;
import app.bluetooth.PairableConnection;
import app.bluetooth.ServerConnector;
import app.bluetooth.socket.BluetoothSocketConnection;
import app.bluetooth.socket.ServerSocketAcceptor;

import com.milerio.bluetooth.android.AndroidBluetoothAdapter;

import java.util.UUID;

@SuppressLint("NewApi")
public class OfficialBluetoothAdapter extends AndroidBluetoothAdapter {

	// ============================================================
	// Constants
	// ============================================================

	/**
	 * Service UUID used for the RFCOMM server.
	 */
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// ============================================================
	// Fields
	// ============================================================

	public BluetoothAdapter bluetoothAdapter;

	// ============================================================
	// Constructor
	// ============================================================

	public OfficialBluetoothAdapter(Context context) throws ConnectionException {
		super(context);

		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (bluetoothAdapter == null)
			throw new ConnectionException("Bluetooth is not supported on this hardware platform");
	}

	// ============================================================
	// ConnectionFactory members
	// ============================================================

	@Override
	public ServerConnector openServer(String serviceName) throws ConnectionException {
		try {
			// Any exception while opening the listening socket or building the acceptor is
			// rethrown as a ConnectionException with the cause attached.
			BluetoothServerSocket serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord(serviceName, SPP_UUID);
			return new ServerSocketAcceptor(serverSocket);

		} catch (Exception e) {
			throw new ConnectionException("Error while creating bluetooth server", e);

		}
	}

	@Override
	public boolean isEnabled() {
		// Queries the adapter's current state on every call; nothing is cached.
		return bluetoothAdapter.isEnabled();
	}

	@Override
	public PairableConnection openConnection(String address, boolean pairing) {
		// Get the remote device
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

		// Return the appropriate connection
		return new BluetoothSocketConnection(bluetoothAdapter, device);
	}

}
