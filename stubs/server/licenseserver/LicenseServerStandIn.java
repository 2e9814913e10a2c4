package licenseserver;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the licence server, which can't be had: an HTTP server on this machine that refuses
 * every activation request, in the response format that the app's licence client parses. It keeps
 * the requests it was sent.
 */
public class LicenseServerStandIn implements AutoCloseable {

  public final HttpServer server;
  public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

  public LicenseServerStandIn(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestURI().toString());
      byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><MILERIO_ActivationResponse><Error>"
          + "<Description>Activation refused: no licence is issued for this code and device.</Description>"
          + "</Error></MILERIO_ActivationResponse>").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/xml");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
