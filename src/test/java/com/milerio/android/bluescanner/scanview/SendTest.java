/*
 * Checks that scans submitted to the scan screen reach a local peer over TCP, UDP, HTTP and
 * WebSocket in client and server roles, and over shadowed Bluetooth sockets. The device is set up
 * in one of two ways. One path builds wizard ConnectionSettings and passes them to applySetup. The
 * other writes the session's ScanActionEditor directly, as the settings screen stores it. Both
 * paths end in start(), which sets the suffix and reply timeout, grants permissions, binds the
 * services and builds the scan screen. Peers run on their own threads and collect what arrives in
 * synchronized lists, while the test thread pumps the looper through idleUntil. Further tests
 * cover the rating prompt, HTTP reply buffering and stored PC replies.
 */
package com.milerio.android.bluescanner.scanview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceManager;
import app.config.AppConfig;
import app.scanner.settings.BluescannerPreferences;
import c.d.a.f.editor.ScanActionEditor;
import app.wizard.fragments.ConnectionSettings;
import com.milerio.android.bluescanner.historyservice.service.HistoryService;
import com.milerio.stdio.android.service.StdIOLocalService;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import run.AppTestRunner;
import run.BoundServices;
import scan.manager.ScanManager;
import scan.manager.ScanResult;
import scan.model.BarcodeFormat;
import scan.model.TextValue;

/** Scans go out through the device that the wizard's settings code configures. */
@RunWith(AppTestRunner.class)
public class SendTest {

  /**
   * This is the scan screen built by the latest start(), and scan() submits to it.
   */
  ScanViewActivity screen;
  /**
   * Being static, the delay is read by every peer thread at each answer. A value set by one test
   * is therefore seen by peers started later.
   */
  static long answerDelay = 300;

  /**
   * Mirrors what the wizard produces for a PC connection in wireless mode: a loopback host, the
   * given port and role, and auto-connect. The settings are applied through AppConfig.applySetup,
   * as finishWizard does.
   */
  void configure(ConnectionSettings.ConnectionType type, boolean server, int port) {
    ConnectionSettings setup = ConnectionSettings.create(RuntimeEnvironment.getApplication(), AppConfig.AppMode.WIRELESS);
    setup.origin = ConnectionSettings.Origin.PC;
    setup.connectionType = type;
    setup.serverMode = server;
    setup.hostName = "127.0.0.1";
    setup.port = port;
    setup.autoConnect = true;
    AppConfig.getInstance().applySetup(setup);
    start();
  }

  /** The device as its settings screen stores it. */
  void configure(app.connection.ConnectionType type, int port) {
    configure(type, "127.0.0.1", port, null);
  }

  /**
   * createDataSource makes the settings object for the type. A non-null method is set by casting
   * that object to HttpConfig, so it is passed only with HTTP types. For HTTP, the address may
   * carry a path and query along with host and port. Responses are not required, so sends do not
   * wait for a reply.
   */
  void configure(app.connection.ConnectionType type, String address, int port, app.connection.HttpConfig.RequestMethod method) {
    AppConfig config = AppConfig.getInstance();
    ScanActionEditor device = config.getSession();
    device.item.datasourceType = type;
    device.item.datasourceSettings = app.common.AppUtils.createDataSource(type);
    if (method != null) {
      ((app.connection.HttpConfig) device.item.datasourceSettings).requestMethod = method;
    }
    device.setText(address);
    device.setValue(port);
    device.setResponseRequired(false);
    config.preferences.putBoolean(BluescannerPreferences.USE_CONNECTION_KEY, Boolean.TRUE);
    config.preferences.putBoolean(BluescannerPreferences.IO_ONLINE_KEY, Boolean.TRUE);
    start();
  }

  void start() {
    // The suffix is stored as a backslash followed by n. The tests expect every record to arrive
    // ending in a line feed.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString(BluescannerPreferences.SUFFIX_KEY, "\\n")
        // A record waits at most half a second for the PC's reply.
        .putString(BluescannerPreferences.HISTORY_RESPONSE_TIMEOUT_KEY, "500").commit();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    // The services are bound before the scan screen is built.
    BoundServices.create(HistoryService.class, StdIOLocalService.class);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanViewActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    screen = Robolectric.buildActivity(ScanViewActivity.class, intent).setup().get();
    ShadowLooper.idleMainLooper();
  }

  /** A scan as the camera delivers it, with the configured prefix and suffix. */
  void scan(String code) {
    // Every scan is marked EAN-13, even codes such as "12345" that are not thirteen digits.
    screen.submitData(ScanResult.create(AppConfig.InputSource.ScanDevice1, ScanManager.ScanSource.INTERNAL,
        new scan.model.ScanResult(new TextValue(code, "UTF-8"), BarcodeFormat.FORMAT_EAN_13, null)), false);
  }

  /**
   * Allows up to 1000 rounds of looper idling with a 10 ms sleep each, which is about ten seconds,
   * and then returns without failing.
   */
  static void idleUntil(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(10);
    }
  }

  /** Reads lines from a peer and answers each one. */
  static Thread peer(Socket socket, List<String> lines) {
    return peer(socket, lines, true);
  }

  /**
   * readLine strips the line ending, so TCP peers collect "111" rather than "111\n". With answer
   * set, each line is answered with "OK " plus the line after answerDelay. The thread ends when
   * the stream closes or any exception occurs, and try-with-resources closes the reader.
   */
  static Thread peer(Socket socket, List<String> lines, boolean answer) {
    Thread thread = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
        OutputStream out = socket.getOutputStream();
        String line;
        while ((line = in.readLine()) != null) {
          lines.add(line);
          if (answer) {
            // The PC takes a moment to process the record before it answers.
            Thread.sleep(answerDelay);
            out.write(("OK " + line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
          }
        }
      } catch (Exception e) {
        // the peer was closed
      }
    });
    thread.start();
    return thread;
  }

  /** The PC takes the app's connection and answers each line. */
  static void acceptPeer(ServerSocket pc, List<String> lines) {
    // Waits for exactly one connection on a separate thread, so the test can go on to configure
    // the app, which connects later.
    new Thread(() -> {
      try {
        peer(pc.accept(), lines);
      } catch (Exception e) {
        // closed
      }
    }).start();
  }

  @Test
  public void tcpClientSendsRecordsInOrder() throws Exception {
    // Port 0 gives a free port, and the server is already listening before the app is configured.
    try (ServerSocket pc = new ServerSocket(0)) {
      List<String> lines = Collections.synchronizedList(new ArrayList<>());
      acceptPeer(pc, lines);
      configure(app.connection.ConnectionType.TCP_CLIENT, pc.getLocalPort());
      scan("4006381333931");
      scan("12345");
      idleUntil(() -> lines.size() >= 2);
      // Both the order and the count of the records are checked.
      assertEquals(Arrays.asList("4006381333931", "12345"), lines);
    }
  }

  @Test
  public void tcpServerDeliversRecordsToItsClient() throws Exception {
    // Here the app listens, so the test connects as the PC. It retries up to 100 times with looper
    // idling and a 20 ms pause until the app's server accepts.
    int port = freePort();
    configure(app.connection.ConnectionType.TCP_SERVER, port);
    List<String> lines = Collections.synchronizedList(new ArrayList<>());
    Socket pc = null;
    for (int i = 0; i < 100 && pc == null; i++) {
      try {
        pc = new Socket("127.0.0.1", port);
      } catch (java.io.IOException notYet) {
        ShadowLooper.idleMainLooper();
        Thread.sleep(20);
      }
    }
    try (Socket client = pc) {
      // The client only reads; nothing answers the records.
      peer(client, lines, false);
      scan("111");
      scan("222");
      idleUntil(() -> lines.size() >= 2);
      assertEquals(Arrays.asList("111", "222"), lines);
    }
  }

  @Test
  public void recordSentWhileThePcIsDownArrivesOnceItIsUp() throws Exception {
    // The port is free but nothing listens on it, so the record is scanned while the PC is down.
    int port = freePort();
    configure(app.connection.ConnectionType.TCP_CLIENT, port);
    scan("111");
    List<String> lines = Collections.synchronizedList(new ArrayList<>());
    // The first connect attempt is refused; the next one finds the PC.
    ShadowLooper.idleMainLooper();
    // The pause between looper runs lets a first connect attempt fail before the PC starts
    // listening.
    Thread.sleep(300);
    ShadowLooper.idleMainLooper();
    // The same port is bound now, so a later retry by the app finds the PC.
    try (ServerSocket pc = new ServerSocket(port)) {
      acceptPeer(pc, lines);
      idleUntil(() -> !lines.isEmpty());
      assertEquals(Arrays.asList("111"), lines);
    }
  }

  @Test
  public void ratingPromptAppearsOnceEnoughScansWereSent() throws Exception {
    android.content.Context context = RuntimeEnvironment.getApplication();
    // The app was installed three days ago, and 29 scans have been sent since.
    context.getSharedPreferences("android_rate_pref_file", android.content.Context.MODE_PRIVATE).edit()
        .putLong("android_rate_install_date", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L).commit();
    context.getSharedPreferences("APP_RATING_PREFERENCES", android.content.Context.MODE_PRIVATE).edit()
        .putInt("android_rate_send_count", 29).commit();
    app.connections.license.RatingPrompt.getInstance().reset();
    try (ServerSocket pc = new ServerSocket(0)) {
      List<String> lines = Collections.synchronizedList(new ArrayList<>());
      acceptPeer(pc, lines);
      configure(app.connection.ConnectionType.TCP_CLIENT, pc.getLocalPort());
      scan("111");
      // The first send raises the count from 29 to 30, and no prompt may appear yet.
      idleUntil(() -> app.connections.license.RatingPrompt.getInstance().sendCount == 30);
      assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestDialog() == null);
      scan("222");
      ShadowLooper.idleMainLooper();
      // The second send brings up the rating dialog.
      android.app.AlertDialog prompt = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
      assertEquals(context.getString(com.milerio.android.bluescanner.full.R.string.commons_app_rating_title),
          shadowOf(prompt).getTitle().toString());
    }
  }

  /**
   * Reserves a port from the system and then frees it, so the caller can hand it to a server or
   * the app.
   */
  static int freePort() throws java.io.IOException {
    try (ServerSocket free = new ServerSocket(0)) {
      return free.getLocalPort();
    }
  }

  @Test
  public void udpClientSendsDatagrams() throws Exception {
    // The socket is bound to loopback on a free port.
    try (java.net.DatagramSocket pc = new java.net.DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"))) {
      List<String> lines = Collections.synchronizedList(new ArrayList<>());
      new Thread(() -> {
        byte[] buffer = new byte[512];
        try {
          while (true) {
            java.net.DatagramPacket packet = new java.net.DatagramPacket(buffer, buffer.length);
            pc.receive(packet);
            // Only the received length is decoded, so earlier bytes left in the reused 512-byte
            // buffer do not leak. Datagrams keep the "\n" suffix.
            lines.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
          }
        } catch (Exception e) {
          // closed
        }
      }).start();
      configure(app.connection.ConnectionType.UDP_CLIENT, pc.getLocalPort());
      scan("111");
      scan("222");
      idleUntil(() -> lines.size() >= 2);
      assertEquals(Arrays.asList("111\n", "222\n"), lines);
    }
  }

  @Test
  public void udpServerAnswersItsPeer() throws Exception {
    int port = freePort();
    // The UDP server learns its peer from an incoming datagram. The test sends "hello" up to 50
    // times and waits up to 200 ms for a reply after each one. The test expects both records,
    // scanned before any hello, to reach it.
    configure(app.connection.ConnectionType.UDP_SERVER, port);
    try (java.net.DatagramSocket pc = new java.net.DatagramSocket(0, java.net.InetAddress.getByName("127.0.0.1"))) {
      pc.setSoTimeout(200);
      byte[] hello = "hello".getBytes(StandardCharsets.UTF_8);
      // A plain list is enough here because only the test thread touches it.
      List<String> lines = new ArrayList<>();
      scan("111");
      scan("222");
      byte[] buffer = new byte[512];
      for (int i = 0; i < 50 && lines.size() < 2; i++) {
        pc.send(new java.net.DatagramPacket(hello, hello.length, java.net.InetAddress.getByName("127.0.0.1"), port));
        try {
          java.net.DatagramPacket packet = new java.net.DatagramPacket(buffer, buffer.length);
          pc.receive(packet);
          lines.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        } catch (java.net.SocketTimeoutException e) {
          ShadowLooper.idleMainLooper();
        }
      }
      assertEquals(Arrays.asList("111\n", "222\n"), lines);
    }
  }

  @Test
  public void httpGetCarriesEachRecordInItsQuery() throws Exception {
    List<String> requests = Collections.synchronizedList(new ArrayList<>());
    // Uses the JDK's built-in HTTP server on a free loopback port. Each request is logged as
    // method, URI and body, separated by spaces.
    com.sun.net.httpserver.HttpServer pc = com.sun.net.httpserver.HttpServer.create(
        new java.net.InetSocketAddress("127.0.0.1", 0), 0);
    pc.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
      // A length of 0 means the response length is not fixed, and closing the exchange ends the
      // empty reply.
      exchange.sendResponseHeaders(200, 0);
      exchange.close();
    });
    pc.start();
    try {
      // The address carries host, port, path and the query that the GET data completes.
      configure(app.connection.ConnectionType.HTTP_CLIENT, "127.0.0.1:" + pc.getAddress().getPort() + "/scan?data=", 0,
          app.connection.HttpConfig.RequestMethod.GET);
      scan("111");
      scan("222");
      idleUntil(() -> requests.size() >= 2);
    } finally {
      pc.stop(0);
    }
    // Each record, with its line delimiter URL-encoded, completes the query; the body stays empty.
    assertEquals(Arrays.asList("GET /scan?data=111%0A ", "GET /scan?data=222%0A "), requests);
  }

  @Test
  public void httpReplyLargerThanTheReadBufferStaysQueued() throws Exception {
    // The connection is built directly, without the scan screen. The queued reply "reply" is 5
    // bytes long.
    app.connection.HttpConnection http = new app.connection.HttpConnection(new app.connection.HttpConfig());
    http.connect(0);
    http.responses.offer("reply".getBytes(StandardCharsets.UTF_8));
    byte[] buffer = new byte[8];
    try {
      // Asking for only 2 bytes must throw rather than return part of the reply.
      http.read(buffer, 0, 2);
      org.junit.Assert.fail();
    } catch (device.error.ConnectionException tooSmall) {
      // the reply does not fit
    }
    // The reply was not consumed by the failed read, so the full 5 bytes come back.
    assertEquals(5, http.read(buffer, 0, buffer.length));
  }

  @Test
  public void webSocketClientSendsToTheServer() throws Exception {
    List<String> messages = Collections.synchronizedList(new ArrayList<>());
    // Both text and binary frames are decoded into the same list, whichever form the app sends.
    org.java_websocket.server.WebSocketServer pc = new org.java_websocket.server.WebSocketServer(
        new java.net.InetSocketAddress("127.0.0.1", freePort())) {
      @Override public void onOpen(org.java_websocket.WebSocket conn, org.java_websocket.handshake.ClientHandshake handshake) { }
      @Override public void onClose(org.java_websocket.WebSocket conn, int code, String reason, boolean remote) { }
      @Override public void onMessage(org.java_websocket.WebSocket conn, String message) { messages.add(message); }
      @Override public void onMessage(org.java_websocket.WebSocket conn, java.nio.ByteBuffer message) {
        messages.add(StandardCharsets.UTF_8.decode(message).toString());
      }
      @Override public void onError(org.java_websocket.WebSocket conn, Exception ex) { }
      @Override public void onStart() { }
    };
    pc.start();
    try {
      // With serverMode set to false, the app connects as a WebSocket client.
      configure(ConnectionSettings.ConnectionType.WEB_SOCKETS, false, pc.getPort());
      scan("111");
      scan("222");
      idleUntil(() -> messages.size() >= 2);
      assertEquals(Arrays.asList("111\n", "222\n"), messages);
    } finally {
      pc.stop(100);
    }
  }

  @Test
  public void webSocketServerDeliversToItsClient() throws Exception {
    int port = freePort();
    // With serverMode set to true, the app listens on the port.
    configure(ConnectionSettings.ConnectionType.WEB_SOCKETS, true, port);
    List<String> messages = Collections.synchronizedList(new ArrayList<>());
    org.java_websocket.client.WebSocketClient pc = new org.java_websocket.client.WebSocketClient(
        new java.net.URI("ws://127.0.0.1:" + port + "/")) {
      @Override public void onOpen(org.java_websocket.handshake.ServerHandshake handshake) { }
      @Override public void onMessage(String message) { messages.add(message); }
      @Override public void onMessage(java.nio.ByteBuffer message) { messages.add(StandardCharsets.UTF_8.decode(message).toString()); }
      @Override public void onClose(int code, String reason, boolean remote) { }
      @Override public void onError(Exception ex) { }
    };
    // The app's server may not be listening yet, so the test retries up to 100 times. A
    // Java-WebSocket client cannot call connect twice, so after the first attempt the
    // IllegalStateException is answered with reconnectBlocking.
    for (int i = 0; i < 100 && !pc.isOpen(); i++) {
      ShadowLooper.idleMainLooper();
      try {
        pc.connectBlocking(200, java.util.concurrent.TimeUnit.MILLISECONDS);
      } catch (IllegalStateException reused) {
        pc.reconnectBlocking();
      }
    }
    try {
      scan("111");
      scan("222");
      idleUntil(() -> messages.size() >= 2);
      assertEquals(Arrays.asList("111\n", "222\n"), messages);
    } finally {
      pc.closeBlocking();
    }
  }

  @Test
  public void pcReplyIsStoredAndShown() throws Exception {
    try (ServerSocket pc = new ServerSocket(0)) {
      List<String> lines = Collections.synchronizedList(new ArrayList<>());
      acceptPeer(pc, lines);
      configure(ConnectionSettings.ConnectionType.TCP, false, pc.getLocalPort());
      // The PC answers after a second; the app waits up to five for it.
      answerDelay = 1000;
      // This must come after configure, because start() writes a 500 timeout that this value
      // overrides.
      PreferenceManager.getDefaultSharedPreferences(screen).edit()
          .putString(BluescannerPreferences.HISTORY_RESPONSE_TIMEOUT_KEY, "5000").commit();
      scan("777");
      // The test polls the history database until the newest-sorted entry carries a response.
      app.history.store.RecordManager records = new app.history.store.RecordManager(AppConfig.getInstance().getDatabase());
      idleUntil(() -> {
        List<app.history.store.DataRecord> all = records.dataDao.getEntries(10, new app.history.store.HistoryStore.SortOrder(app.history.store.HistoryStore.Column.TIMESTAMP_SCAN, false));
        return !all.isEmpty() && all.get(0).getResponse() != null;
      });
      // The stored response is the PC's "OK " answer without its line feed.
      assertEquals("OK 777", records.dataDao.getEntries(10, new app.history.store.HistoryStore.SortOrder(app.history.store.HistoryStore.Column.TIMESTAMP_SCAN, false)).get(0).getResponse());
      android.webkit.WebView message = screen.findViewById(com.milerio.android.bluescanner.full.R.id.fragment_scan_view__message_wvDeviceMessage);
      // The reply is also shown in the scan screen's message view.
      idleUntil(() -> shadowOf(message).getLastLoadDataWithBaseURL().data.contains("OK 777"));
      String html = shadowOf(message).getLastLoadDataWithBaseURL().data;
      assertTrue(html, html.contains("OK 777"));
    }
  }

  /** The device's Bluetooth is on; the StdIO device is of the given Bluetooth type. */
  app.connection.Connection bluetooth(app.connection.ConnectionType type, app.connection.ConnectionSettings settings,
      java.util.function.Predicate<app.connection.Connection> ready) throws InterruptedException {
    // Turns the shadow Bluetooth adapter on, grants BLUETOOTH_CONNECT, writes the device type and
    // settings, and applies them with configureDevice before start().
    android.bluetooth.BluetoothManager manager = (android.bluetooth.BluetoothManager)
        RuntimeEnvironment.getApplication().getSystemService(android.content.Context.BLUETOOTH_SERVICE);
    shadowOf(manager.getAdapter()).setState(android.bluetooth.BluetoothAdapter.STATE_ON);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    AppConfig config = AppConfig.getInstance();
    ScanActionEditor device = config.getSession();
    device.item.datasourceType = type;
    device.item.datasourceSettings = settings;
    device.saver.configureDevice(device.item);
    device.setResponseRequired(false);
    config.preferences.putBoolean(BluescannerPreferences.USE_CONNECTION_KEY, Boolean.TRUE);
    config.preferences.putBoolean(BluescannerPreferences.IO_ONLINE_KEY, Boolean.TRUE);
    start();
    StdIOLocalService service = null;
    // If more than one StdIO service was created, the last one is used.
    for (Object created : BoundServices.created) {
      if (created instanceof StdIOLocalService) service = (StdIOLocalService) created;
    }
    final StdIOLocalService io = service;
    // Waits until the first session has a connection that passes the caller's ready check, so
    // scans are not sent before a socket exists.
    idleUntil(() -> !io.sessions.isEmpty() && io.sessions.get(0).connection != null && ready.test(io.sessions.get(0).connection));
    return io.sessions.get(0).connection;
  }

  /** What the app wrote to a Bluetooth socket, once it holds the last record. */
  static String written(android.bluetooth.BluetoothSocket socket, String last) throws InterruptedException {
    // The shadow socket exposes everything the app wrote as an input stream. Bytes are read as
    // single characters, which is enough for ASCII records. Text gathers across polls until the
    // last record appears; an IOException ends the wait.
    java.io.InputStream written = shadowOf(socket).getOutputStreamSink();
    StringBuilder text = new StringBuilder();
    idleUntil(() -> {
      try {
        while (written.available() > 0) text.append((char) written.read());
      } catch (java.io.IOException e) {
        return true;
      }
      return text.toString().contains(last);
    });
    return text.toString();
  }

  @Test
  public void bluetoothClientWritesToTheDevicesSocket() throws Exception {
    // The client counts as ready once its output stream is open.
    app.connection.BluetoothClientConnection client = (app.connection.BluetoothClientConnection) bluetooth(
        app.connection.ConnectionType.BLUETOOTH_CLIENT, new app.connection.BluetoothDeviceSettings("00:11:22:33:44:55"),
        c -> ((app.connection.BluetoothClientConnection) c).outputStream != null);
    scan("111");
    scan("222");
    android.bluetooth.BluetoothSocket socket = ((app.bluetooth.socket.BluetoothSocketConnection) client.connection).socket;
    assertEquals("111\n222\n", written(socket, "222"));
  }

  @Test
  public void bluetoothServerAcceptsADevice() throws Exception {
    // The server counts as ready once its server socket exists. deviceConnected then simulates the
    // PC connecting and returns that socket.
    app.connection.BluetoothServerConnection server = (app.connection.BluetoothServerConnection) bluetooth(
        app.connection.ConnectionType.BLUETOOTH_SERVER, new app.connection.BluetoothSppSettings(),
        c -> ((app.connection.BluetoothServerConnection) c).serverSocket != null);
    android.bluetooth.BluetoothDevice pc = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
    android.bluetooth.BluetoothSocket socket = shadowOf(
        ((app.bluetooth.socket.ServerSocketAcceptor) server.serverSocket).serverSocket).deviceConnected(pc);
    scan("111");
    scan("222");
    // Both records must arrive in order on the socket that was accepted.
    assertEquals("111\n222\n", written(socket, "222"));
  }
}
