package app.connection;

import app.common.AppUtils;

import i.b.d_2;
import i.b.p.a_2;
import i.b.p.c_2;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;

import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;

/**
 * SSL is set up only when enabled. A keystore-backed context is used when one is configured,
 * otherwise a default TLS context.
 */
public class WebSocketServerSocket extends c_2 {
	public interface ServerListener {

	}

	@SneakyThrows
	public WebSocketServerSocket(ServerListener listener, int port,SslConfig settings) {
		super(new InetSocketAddress(port), c_2.A, null);

		this.listener = listener;
		
		if (settings.sslEnabled == true) {
			SSLContext sslContext;

			if (settings.keystoreEnabled == true) {
				sslContext = AppUtils.createSslContext("TLS", null, AppUtils.loadKeyStore(settings.buildKeyStoreSettings()), settings.keyAlias);
			} else {
				sslContext = SSLContext.getInstance("TLS");

				sslContext.init(null, null, null);
			}

			a_2 sslFactory = new a_2(sslContext);

			z = sslFactory;
		}
	}

	// server errors are passed on to the owning connection
	@Override
	public void c(d_2 connection, Exception ex) {
		((WebSocketServerConnection) listener).onError(ex);
	}
	
	/**
	 * Holds at most 1024 incoming strings. The connection and remoteAddress fields stay null until
	 * a client is stored in them.
	 */
	public ArrayBlockingQueue<String> messageQueue = new ArrayBlockingQueue<>(1024);
	public d_2 connection = null;
	public InetSocketAddress remoteAddress = null;

	public ServerListener listener;

}
