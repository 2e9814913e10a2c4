/*
 * Connects as a client to one Bluetooth device described by BluetoothDeviceSettings, through the
 * platform's Bluetooth provider. connect opens a PairableConnection through getConnection and
 * keeps it together with its input and output streams. read and write pass straight through to
 * those streams. close tears all three down and sets them to null so that connect can run again.
 * The connection, inputStream and outputStream fields are set and cleared together, and getState
 * refines the adapter state by whether the device can be reached and is bonded.
 */
package app.connection;

import app.bluetooth.ConnectionFactory;
import app.bluetooth.PairableConnection;
import app.stdio.Platform;
import app.stdio.platform.BluetoothAdapterProvider;
import app.stdio.provider.AdapterState;
import app.stdio.provider.BluetoothProvider;

import device.error.ConnectionException;
import device.error.NotConnectedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothClientConnection  extends BaseConnection {
	public BluetoothClientConnection(BluetoothDeviceSettings settings) {
		this.settings = settings;

		this.stateSource = Platform.getInstance().factory.getBluetoothProvider();

		connection = null;
		inputStream = null;
		outputStream = null;
	}

	@Override
	public ConnectionType getType() {
		return type;
	}

	@Override
	public AdapterState getState() {
		AdapterState state = stateSource.getState();

		// Only a READY adapter state is refined; every other state is returned unchanged.
		if (state == AdapterState.READY) {
			try {
				// While not connected, each getConnection call asks the factory again, so this
				// check may look the device up twice.
				if (getConnection() == null) {
					state = AdapterState.BT_DEVICE_NOT_FOUND;
				} else if (getConnection().isBonded() == false) {
					state = AdapterState.BT_DEVICE_NOT_PAIRED;
				}
			} catch (app.bluetooth.ConnectionException ex) {
				state = AdapterState.BT_DEVICE_NOT_FOUND;
			}
		}

		return state;
	}

	@Override
	public void reset() {
		try {
			close();
		} catch(ConnectionException ex) {}
	}

	@Override
	public void close() throws ConnectionException {
		// With no connection, close does nothing. Stream close failures are only printed; only a
		// disconnect failure is rethrown.
		if (connection != null) {
			Exception error = null;

			try {
				inputStream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				outputStream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				connection.disconnect(); 
			} catch (Exception ex) {
				error = ex;
			}

			// The fields are cleared before rethrowing, so after a failed disconnect the object is
			// still treated as closed and connect can start over.
			connection = null;
			inputStream = null;
			outputStream = null;

			if (error != null) throw new ConnectionException(error);
		}
	}

	public final PairableConnection getConnection() throws app.bluetooth.ConnectionException {
		if (connection == null) {
			// A null adapter gives a null result instead of an exception.
			ConnectionFactory factory = ((BluetoothAdapterProvider) stateSource).adapter;

			// not cached: the device is looked up again until a connection is made
			return factory != null ? factory.openConnection(settings.address, settings.insecure) : null;
		}

		return connection;
	}

	@Override
	public void connect(int timeout) throws ConnectionException {
		// When already connected, connect does nothing; the timeout argument is not used here.
		if (connection == null) {
			try {
				connection = getConnection();
				connection.connect();

				inputStream = connection.openInputStream();
				outputStream = connection.openOutputStream();
			} catch (Exception ex) {
				connection = null;
				inputStream = null;
				outputStream = null;

				throw new ConnectionException(ex);
			}
		}
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws ConnectionException {
		if (inputStream == null) {
			throw new NotConnectedException();
		} else {
			try {
				// The stream's result is returned as is, including -1 at the end of the stream.
				return inputStream.read(buffer, offset, length);
			} catch (IOException ex) {
				throw ConnectionException.fromIOException(ex);
			} catch (Throwable ex) {
				throw new ConnectionException(ex);
			}
		}
	}

	@Override
	public void write(byte[] buffer, int offset, int length, String charsetName) throws ConnectionException {
		if (outputStream == null) {
			throw new NotConnectedException();
		} else {
			try {
				// charsetName is ignored; the bytes are written as given, without a flush.
				outputStream.write(buffer, offset, length);
			} catch (IOException ex) {
				throw ConnectionException.fromIOException(ex);
			} catch (Throwable ex) {
				throw new ConnectionException(ex);
			}
		}
	}
	
	public static final ConnectionType type = ConnectionType.BLUETOOTH_CLIENT;

	public BluetoothProvider stateSource;

	public BluetoothDeviceSettings settings;
	public PairableConnection connection;
	public InputStream inputStream;
	public OutputStream outputStream;
}
