package app.connection;

import device.error.ConnectionException;

import app.stdio.provider.AdapterState;

/**
 * read follows InputStream rules: it returns a byte count, or -1 at end of stream.
 */
public interface Connection {
	void connect(int timeout) throws ConnectionException;
	void reset();

	void close() throws ConnectionException;

	AdapterState getState();

	int read(byte[] buffer, int offset, int length) throws ConnectionException;
	void write(byte[] buffer, int offset, int length, String charsetName) throws ConnectionException;

	/** Provides the connection to callers that only hold its callback side. */
	TypeProvider getCallback();

	/** A server type with a connected client. */
	boolean isReady();

	boolean isServerType();

	void setListener(ConnectionListener listener);

	/** Closes and ignores a failure. */
	void closeQuietly();

	/**
	 * Told about the clients of a server connection and the errors that happen outside a read or
	 * write.
	 */
	interface ConnectionListener {
		void onConnected(String remoteAddress);

		void onDisconnected(String remoteAddress);

		void onError(ConnectionException exception);
	}

	interface TypeProvider {
		ConnectionType getType();
	}
}
