package app.connection;

import device.error.ConnectionException;
import device.error.NoClientConnectionException;
import device.error.NotConnectedException;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;

import java.nio.channels.NotYetConnectedException;
import java.util.Arrays;

import lombok.SneakyThrows;

public class WebSocketServerConnection extends AbstractListenerConnection implements WebSocketServerSocket.ServerListener {
	public class WebSocketChannel implements Channel {
		private String pendingChunk;

		public WebSocketChannel() {
		}

		@Override
		public String getRemoteAddress() {
			if (serverSocket != null && serverSocket.remoteAddress != null) {
				return serverSocket.remoteAddress.toString();
			} else {
				return null;
			}
		}

		@Override
		public void open(Object target) {

		}

		@Override
		public void reset() {

		}

		@Override
		public void close() {
			WebSocket connection = serverSocket.connection;

			if (connection != null) {
				// 1001: close code "going away"
				connection.close(1001);

				serverSocket.connection = null;
			}
		}

		@Override
		public boolean isOpen() {
			boolean result = false;

			try {
				result = serverSocket.connection != null;
			} catch (Exception ex) {

			}

			return result;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws InterruptedException {
			String chunk;
			int bytesRead;

			if (pendingChunk != null) {
				chunk = pendingChunk;
				pendingChunk = null;
			} else {
				chunk = serverSocket.messageQueue.take();
			}

			// an EOT character marks the end of the transmission
			if (chunk.equals("\u0004")) {
				bytesRead = -1;
			} else {
				byte[] chunkData;

				chunkData = chunk.getBytes();

				bytesRead = chunkData.length;
				if (bytesRead > length) {
					// keep the message so that a later read can still receive it
					pendingChunk = chunk;
					throw new IndexOutOfBoundsException("Read buffer too small.");
				}

				System.arraycopy(chunkData, 0, buffer, offset, bytesRead);
			}

			return bytesRead;
		}

		@Override
		public void write(byte[] buffer, int offset, int length, String charsetName) {
			byte[] data = Arrays.copyOfRange(buffer, offset, offset + length);
			WebSocket connection = serverSocket.connection;
			if (connection == null) throw new WebsocketNotConnectedException();
			else connection.send(data);
		}
	}

	public static final ConnectionType type = ConnectionType.WEBSOCKET_SERVER;

	public WebSocketServerSocket serverSocket;
	public WebSocketSettings settings;

	public WebSocketServerConnection(WebSocketSettings settings, Connection.ConnectionListener listener) {
		super(listener);

		this.settings = settings;

		serverSocket = null;

		buffer.addChannel(new WebSocketChannel());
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
	public void close() throws ConnectionException {
		try {
			if (serverSocket != null) {
				serverSocket.stop();
				serverSocket = null;
			}
		} catch (Exception ex) {
			throw new ConnectionException(ex);
		}
	}

	@SneakyThrows
	@Override
	public void connect(int timeout) {
		ConnectionException error = null;

		if (serverSocket == null) {
			try {
				serverSocket = new WebSocketServerSocket(this, settings.port, settings.settings);

				serverSocket.start();
			} catch (Exception ex) {
				error = new ConnectionException(ex);
			}

			if (error != null) {
				serverSocket = null;

				throw error;
			}
		}
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws ConnectionException {
		try {
			return this.buffer.getChannel(0).read(buffer, offset, length);
		} catch (Exception ex) {
			throw new ConnectionException(ex);
		}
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
			} catch (WebsocketNotConnectedException ex) {
				throw new NotConnectedException(ex);
			} catch (NotYetConnectedException ex) {
				throw new NotConnectedException(ex);
			} catch (IllegalArgumentException ex) {
				throw new ConnectionException(ex);
			} catch (Exception ex) {
				throw new ConnectionException(ex);
			}
		}
	}

	public void onError(Exception ex) {
		ConnectionException error = new ConnectionException(ex);

		dispatchError(error);
	}

	public void onClientConnected(String remoteAddress) {
		dispatchConnected(remoteAddress);
	}

	public void onClientDisconnected(String remoteAddress) {
		dispatchDisconnected(remoteAddress);
	}
}
