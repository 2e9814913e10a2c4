package app.connection;

import android.os.Build;

import app.common.AppUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import lombok.SneakyThrows;

public class WebSocketClientConnection extends org.java_websocket.client.WebSocketClient {
	public interface ClientListener {
		void onError(Exception e);
	}

	@SneakyThrows
	public WebSocketClientConnection(ClientListener listener, String hostname, int port, SslConfig settings) throws URISyntaxException {
		super(new URI((settings.sslEnabled ? "wss://" : "ws://") + hostname + ":" + port));

		this.listener = listener;

		if (settings.sslEnabled == true) {
			SSLContext sslContext;

			if (settings.keystoreEnabled == true) {
				sslContext = AppUtils.createSslContext("TLS", null, AppUtils.loadKeyStore(settings.buildKeyStoreSettings()), settings.keystorePassword);
			} else {
				sslContext = SSLContext.getInstance("TLS");

				sslContext.init(null, null, null);
			}

			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket();

			// Below API 21 the protocols TLSv1, TLSv1.1 and TLSv1.2 are enabled explicitly, but
			// only those the context reports as supported.
			if (Build.VERSION.SDK_INT < 21) {
				HashSet<String> sslAvailableProtocols =  new HashSet(Arrays.asList(sslContext.getSupportedSSLParameters().getProtocols()));
				
				ArrayList<String> sslEnabledProtocols =  new ArrayList<String>();
				
				if (sslAvailableProtocols.contains("TLSv1") == true) {
					sslEnabledProtocols.add("TLSv1");
				}

				if (sslAvailableProtocols.contains("TLSv1.1") == true) {
					sslEnabledProtocols.add("TLSv1.1");
				}

				if (sslAvailableProtocols.contains("TLSv1.2") == true) {
					sslEnabledProtocols.add("TLSv1.2");
				}

				sslSocket.setEnabledProtocols(sslEnabledProtocols.toArray(new String[] {}));
			}

			setSocket(sslSocket);
		}
	}

	public ClientListener listener;

	@Override
	public void onOpen(org.java_websocket.handshake.ServerHandshake handshake) {
	}

	@Override
	public void onMessage(String message) {
		messageQueue.offer(message);
	}

	@Override
	public void onMessage(java.nio.ByteBuffer message) {
		messageQueue.offer(java.nio.charset.StandardCharsets.UTF_8.decode(message).toString());
	}

	/** The end of the stream is queued as EOT for the reader. */
	@Override
	public void onClose(int code, String reason, boolean remote) {
		messageQueue.offer("\u0004");
	}

	@Override
	public void onError(Exception e) {
		listener.onError(e);
	}

	/**
	 * Holds at most 1024 queued strings.
	 */
	public ArrayBlockingQueue<String> messageQueue = new ArrayBlockingQueue<>(1024);
}
