package app.connection;

import app.common.AppUtils;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;

import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;

/**
 * SSL is set up only when enabled. A keystore-backed context is used when one is configured,
 * otherwise a default TLS context.
 */
public class WebSocketServerSocket extends WebSocketServer {
	public interface ServerListener {
		void onError(Exception ex);
		void onClientConnected(String remoteAddress);
		void onClientDisconnected(String remoteAddress);
	}

	@SneakyThrows
	public WebSocketServerSocket(ServerListener listener, int port,SslConfig settings) {
		super(new InetSocketAddress(port));
		setReuseAddr(true);

		this.listener = listener;
		
		if (settings.sslEnabled == true) {
			SSLContext sslContext;

			if (settings.keystoreEnabled == true) {
				sslContext = AppUtils.createSslContext("TLS", null, AppUtils.loadKeyStore(settings.buildKeyStoreSettings()), settings.keystorePassword);
			} else {
				sslContext = SSLContext.getInstance("TLS");

				sslContext.init(null, null, null);
			}

			setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
		}
	}

	// server errors are passed on to the owning connection
	@Override
	public void onError(WebSocket connection, Exception ex) {
		listener.onError(ex);
	}

	@Override
	public void onStart() {
	}

	/** The newest client becomes the one client that reads and writes go to. */
	@Override
	public void onOpen(WebSocket client, ClientHandshake handshake) {
		messageQueue.clear();
		connection = client;
		remoteAddress = client.getRemoteSocketAddress();
		listener.onClientConnected(remoteAddress.toString());
	}

	@Override
	public void onMessage(WebSocket client, String message) {
		messageQueue.offer(message);
	}

	@Override
	public void onMessage(WebSocket client, ByteBuffer message) {
		messageQueue.offer(StandardCharsets.UTF_8.decode(message).toString());
	}

	/** The end of the client's stream is queued as EOT for the reader. */
	@Override
	public void onClose(WebSocket client, int code, String reason, boolean remote) {
		if (client == connection) {
			messageQueue.offer("\u0004");
			connection = null;
			listener.onClientDisconnected(String.valueOf(remoteAddress));
		}
	}
	
	/**
	 * Holds at most 1024 incoming strings. The connection and remoteAddress fields stay null until
	 * a client is stored in them.
	 */
	public ArrayBlockingQueue<String> messageQueue = new ArrayBlockingQueue<>(1024);
	public WebSocket connection = null;
	public InetSocketAddress remoteAddress = null;

	public ServerListener listener;

}
