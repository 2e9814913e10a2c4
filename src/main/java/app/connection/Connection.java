package app.connection;

import com.app.stdio.error.ConnectionException;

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

	interface ConnectionListener {
	}

	interface TypeProvider {
		ConnectionType getType();
	}
}
