/*
 * Acts as a Bluetooth server. connect opens a server endpoint under the configured service name,
 * and one BluetoothChannel at index 0 of buffer holds the single accepted client. The first read
 * on a closed channel calls accept on that endpoint, dispatches onConnected, then reads. End of
 * stream or an IO error closes the channel and dispatches a disconnect, so the next read accepts a
 * new client. Writes need both the endpoint and a connected client, and close shuts the channel
 * before the server socket.
 */
package app.connection;

import android.bluetooth.BluetoothServerSocket;

import app.bluetooth.ConnectionFactory;
import app.bluetooth.ServerConnector;
import app.bluetooth.socket.ServerSocketAcceptor;
import app.stdio.Platform;
import app.stdio.platform.BluetoothAdapterProvider;
import app.stdio.provider.AdapterState;
import app.stdio.provider.BluetoothProvider;

import device.error.ConnectionException;
import device.error.NoClientConnectionException;
import device.error.NotConnectedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

public class BluetoothServerConnection  extends BaseConnection {
	public class BluetoothChannel implements Channel {
		public BluetoothChannel() {
			reset();
		}

		@Override
		public void reset() {
			socket = null;
			inputStream = null;
			outputStream = null;
		}

		@Override
		public String getRemoteAddress() {
			if (socket != null) {
				// Formatted as "name [address]".
				return socket.getName() + " [" + socket.getAddress() + "]";
			} else {
				return null;
			}
		}

		@Override
		public void open(Object target) throws app.bluetooth.ConnectionException, IOException {
			socket = ((ServerConnector)target).accept();

			// If accept gives null, the streams stay null and isOpen stays false.
			if (socket != null) {
				inputStream = socket.openInputStream();
				outputStream = socket.openOutputStream();
			}
		}

		/**
		 * SneakyThrows lets the socket's checked exception escape although Channel.close declares
		 * none. reset still runs when socket.close fails.
		 */
		@SneakyThrows
		@Override
		public void close() {
			Exception error = null;

			if (socket != null) {
				try {
					inputStream.close();
				} catch (Throwable ex) {
					ex.printStackTrace();
				}

				try {
					outputStream.close();
				} catch (Throwable ex) {
					ex.printStackTrace();
				}

				try {
					socket.close();
				} catch (Exception ex) {
					error =ex;
				}

				reset();
			}

			if (error != null) throw error;
		}

		@Override
		public boolean isOpen() {
			return socket != null;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			return inputStream.read(buffer, offset, length);
		}

		@Override
		public void write(byte[] buffer, int offset, int length, String charsetName) throws IOException {
			outputStream.write(buffer, offset, length);
			// Each write is flushed at once.
			outputStream.flush();
		}

		public app.bluetooth.Connection socket;
		public InputStream inputStream;
		public OutputStream outputStream;
	}

	public BluetoothServerConnection(BluetoothSppSettings settings, Connection.ConnectionListener listener) {
		super(listener);

		this.settings = settings;

		this.stateSource = Platform.getInstance().factory.getBluetoothProvider();

		serverSocket = null;

		// Exactly one channel is added, so getChannel(0) is always this BluetoothChannel.
		buffer.addChannel(new BluetoothChannel());
	}

	@Override
	public void reset() {
		try {
			close();
		} catch (ConnectionException ex) {

		}
	}

	@Override
	public ConnectionType getType() {
		return type;
	}

	@Override
	public AdapterState getState() {
		return stateSource.getState();
	}

	@Override
	public void close() throws ConnectionException {
		try {
			closeServerSocket();
		} catch (Exception ex) {
			throw new ConnectionException(ex);
		}
	}

	public final void closeServerSocket() throws ConnectionException {
		// The client channel is stopped first, without notifying listeners. Its error is kept, but
		// a later server socket error replaces it and the earlier one is only printed.
		Throwable error = stopChannel(false);

		if (serverSocket != null) {
			try {
				// The cast reaches the underlying Android BluetoothServerSocket; the finally
				// clears that field even when close fails.
				ServerSocketAcceptor acceptor = (ServerSocketAcceptor)serverSocket;
				BluetoothServerSocket socket = acceptor.serverSocket;

				if (socket != null) {
					try {
						socket.close();
					} catch (Exception ex) {
						throw new app.bluetooth.ConnectionException("Error while closing socket", ex);
					} finally {
						acceptor.serverSocket = null;
					}
				}
			} catch (Throwable ex) {
				if (error != null) error.printStackTrace();

				error = ex;
			}

			// Cleared even after a failure, so connect can open a fresh endpoint.
			serverSocket = null;
		}

		if (error != null) {
			throw new ConnectionException(error);
		}
	}

	@Override
	public void connect(int timeout) throws ConnectionException {
		// When already listening, connect does nothing and the timeout is unused. Resetting the
		// channel drops stale client references without closing them.
		if (serverSocket == null) {
			try {
				buffer.getChannel(0).reset();

				ConnectionFactory factory = ((BluetoothAdapterProvider) stateSource).adapter;
				// A null adapter leaves serverSocket null, so write then reports
				// NotConnectedException.
				serverSocket = factory != null ? factory.openServer(settings.serviceName) : null;
			} catch (Throwable ex) {
				throw new ConnectionException(ex);
			}
		}
	}

	public final Exception stopChannel(boolean notify) {
		Exception err = null;

		try {
			Channel channel = buffer.getChannel(0);

			// The listener is notified before close, because close resets the socket and
			// getRemoteAddress would then give null.
			if (notify) dispatchDisconnected(channel.getRemoteAddress());

			channel.close();
		} catch (Exception ex) {
			err = ex;
		}

		// The failure is returned instead of thrown, so callers decide whether it matters.
		return err;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws ConnectionException{
		int bytesRead = -1;

		try {
			Channel channel = this.buffer.getChannel(0);
			if (!channel.isOpen()) {
				// waits for a client and accepts it
				channel.open(serverSocket);

				dispatchConnected(channel.getRemoteAddress());
			}

			bytesRead = channel.read(buffer, offset, length);
			// A zero-byte read returns normally; only a negative count drops the client.
			if (bytesRead >= 0) {
				return bytesRead;
			}
		} catch (IOException ex) {
			try {
				// a message containing "-1" counts as the end of the stream
				if (ex.getMessage() == null || ex.getMessage().indexOf("-1") < 0) {
					throw new ConnectionException(ConnectionException.ConnectionReason.IO_ERROR, ex);
				}
			} finally {
				stopChannel(true);
			}

			return -1;
		} catch (Throwable ex) {
			// Any other failure is wrapped, the client is dropped and notified, then the error is
			// thrown.
			ConnectionException error = new ConnectionException(ex);

			stopChannel(true);

			throw error;
		}

		// end of stream: the client is dropped
		stopChannel(true);

		return bytesRead;
	}

	@Override
	public void write(byte[] buffer, int offset, int length, String charsetName) throws ConnectionException {
		if (serverSocket == null) {
			throw new NotConnectedException();
		} else if (!isReady()) {
			throw new NoClientConnectionException();
		} else {
			try {
				this.buffer.getChannel(0).write(buffer, offset, length, charsetName);
			} catch (IOException ex) {
				throw new ConnectionException(ConnectionException.ConnectionReason.IO_ERROR, ex);
			} catch (Throwable ex) {
				throw new ConnectionException(ex);
			}
		}
	}

	public static final ConnectionType type = ConnectionType.BLUETOOTH_SERVER;

	public BluetoothProvider stateSource;

	public BluetoothSppSettings settings;
	public ServerConnector serverSocket;
}
