package app.connection;

import java.io.IOException;

/**
 * One client link that a connection reads from and writes to. The target passed to open is
 * implementation-specific: the Bluetooth channel casts it to a ServerConnector and the WebSocket
 * channel ignores it.
 */
public interface Channel {
	void reset();

	String getRemoteAddress();

	void open(Object target) throws app.bluetooth.ConnectionException, IOException;

	void close();

	boolean isOpen();

	int read(byte[] buffer, int offset, int length) throws IOException, InterruptedException;

	void write(byte[] buffer, int offset, int length, String charsetName) throws IOException;
}
