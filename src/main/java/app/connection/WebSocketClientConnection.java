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

public class WebSocketClientConnection extends i.b.i.a_2 {
	public interface ClientListener {

	}

	@SneakyThrows
	public WebSocketClientConnection(ClientListener listener, String hostname, int port, SslConfig settings) throws URISyntaxException {
		super(new URI((settings.sslEnabled ? "wss://" : "ws://") + hostname + ":" + port));

		this.listener = listener;

		if (settings.sslEnabled == true) {
			SSLContext sslContext;

			if (settings.keystoreEnabled == true) {
				sslContext = AppUtils.createSslContext("TLS", null, AppUtils.loadKeyStore(settings.buildKeyStoreSettings()), settings.keyAlias);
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

			// The socket field p may be assigned only once, so constructing over an existing
			// socket fails instead of replacing it.
			if (p != null) {
				throw new IllegalStateException("socket has already been set");
			}

			p = sslSocket;
		}
	}

	public ClientListener listener;

	/**
	 * Holds at most 1024 queued strings.
	 */
	public ArrayBlockingQueue<String> messageQueue = new ArrayBlockingQueue<>(1024);
}
