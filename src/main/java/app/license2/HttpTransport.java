/*
 * Owns one DefaultHttpClient built from the given HttpParams. execute passes a GET straight
 * through to it, and close drops its idle connections.
 */
package app.license2;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * The HTTP client that the license client sends its requests with, built from the application's
 * HTTP settings.
 */
@SuppressWarnings("deprecation")
public class HttpTransport {

    public DefaultHttpClient client;

    public HttpTransport(HttpParams settings) {
        this.client = new DefaultHttpClient(settings);
    }

    public HttpResponse execute(HttpGet request) throws IOException {
        return client.execute(request);
    }

    /** Closes the connections that are not in use. */
    public void close() {
        // A zero idle time closes every idle connection, however briefly it has been idle. The
        // client and its connection manager stay usable for later requests.
        client.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
    }
}
