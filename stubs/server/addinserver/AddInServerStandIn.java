package addinserver;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the office add-in server, which can't be had: a WebSocket server on this machine
 * that keeps a registry of add-in connections. CONNECTTO with a known connection ID connects its
 * add-in, GETCONNECTIONS lists the connected add-ins, DISCONNECTFROM removes one, and a MESSAGE
 * (scan data; outside the office mode the app sends the plain record) is delivered to the
 * connected add-ins (printed and kept) and answered with what they received. Replies are the JSON that the app's LogMessage parses.
 * <p>
 * Run: {@code java -cp <test classpath> addinserver.AddInServerStandIn 8787 0A1B2C3D=Excel ...}
 */
public class AddInServerStandIn extends WebSocketServer {

  /** The add-ins that exist, by connection ID. */
  public final Map<String, String> known = new LinkedHashMap<>();
  /** The connected add-ins, by connection ID. */
  public final Map<String, String> connected = Collections.synchronizedMap(new LinkedHashMap<>());
  /** The requests received, in order. */
  public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  /** The data delivered to the add-ins. */
  public final List<String> delivered = Collections.synchronizedList(new ArrayList<>());

  public AddInServerStandIn(int port, Map<String, String> addIns) {
    super(new InetSocketAddress("127.0.0.1", port));
    known.putAll(addIns);
    setReuseAddr(true);
  }

  public static void main(String[] args) {
    Map<String, String> addIns = new LinkedHashMap<>();
    for (int i = 1; i < args.length; i++) {
      String[] pair = args[i].split("=", 2);
      addIns.put(pair[0], pair.length > 1 ? pair[1] : pair[0]);
    }
    new AddInServerStandIn(Integer.parseInt(args[0]), addIns).start();
  }

  JSONArray addInList() throws JSONException {
    JSONArray list = new JSONArray();
    synchronized (connected) {
      for (Map.Entry<String, String> addIn : connected.entrySet()) {
        list.put(new JSONObject().put("addinId", addIn.getKey()).put("name", addIn.getValue()).put("status", "Online"));
      }
    }
    return list;
  }

  /** The reply to one request of the app. */
  JSONObject answer(JSONObject request) throws JSONException {
    String type = request.optString("type");
    JSONObject device = request.optJSONObject("device");
    String deviceName = device == null ? "" : device.optString("displayName");
    switch (type) {
      case "CONNECTTO": {
        String id = request.optString("connectionId");
        if (!known.containsKey(id)) {
          return new JSONObject().put("type", "ERROR").put("data", "Operation failed. connectionId not found: " + id);
        }
        String text = (connected.put(id, known.get(id)) == null ? "Registered device " : "Device already registered ") + deviceName;
        return new JSONObject().put("type", "INFO").put("data", text).put("addins", addInList());
      }
      case "GETCONNECTIONS":
        return new JSONObject().put("type", "INFO").put("data", connected.size() + " add-in(s) connected.").put("addins", addInList());
      case "DISCONNECTFROM": {
        JSONObject addIn = request.optJSONObject("addin");
        String id = addIn == null ? "" : addIn.optString("addinId");
        String name = connected.remove(id);
        return new JSONObject().put("type", name == null ? "ERROR" : "INFO")
            .put("data", name == null ? "Operation failed. connectionId not found: " + id : name + " disconnected.").put("addins", addInList());
      }
      case "MESSAGE": {
        List<String> names;
        synchronized (connected) {
          names = new ArrayList<>(connected.values());
        }
        if (names.isEmpty()) {
          return new JSONObject().put("type", "ERROR").put("data", "Don't know where to send the barcode data.");
        }
        String data = String.valueOf(request.opt("data"));
        for (String name : names) {
          System.out.println("add-in " + name + " received: " + data);
          delivered.add(name + ": " + data);
        }
        return new JSONObject().put("type", "INFO").put("data", String.join(", ", names) + " received " + data);
      }
      default:
        return new JSONObject().put("type", "ERROR").put("data", "Unknown request type: " + type);
    }
  }

  @Override
  public void onMessage(WebSocket conn, String message) {
    requests.add(message);
    String reply;
    try {
      String text = message.trim();
      // A request is a JSON object; anything else is scan data as the app sends it outside the
      // office mode, and is delivered like a MESSAGE.
      JSONObject request = text.startsWith("{") ? new JSONObject(text) : new JSONObject().put("type", "MESSAGE").put("data", text);
      reply = answer(request).toString();
    } catch (JSONException e) {
      reply = "{\"type\":\"ERROR\",\"data\":" + JSONObject.quote("Invalid request: " + e.getMessage()) + "}";
    }
    conn.send(reply + "\n");
  }

  @Override
  public void onMessage(WebSocket conn, ByteBuffer message) {
    onMessage(conn, StandardCharsets.UTF_8.decode(message).toString());
  }

  @Override
  public void onOpen(WebSocket conn, ClientHandshake handshake) {
  }

  @Override
  public void onClose(WebSocket conn, int code, String reason, boolean remote) {
  }

  @Override
  public void onError(WebSocket conn, Exception ex) {
  }

  @Override
  public void onStart() {
  }
}
