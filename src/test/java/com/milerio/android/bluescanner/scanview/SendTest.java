package com.milerio.android.bluescanner.scanview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceManager;
import app.config.AppConfig;
import app.scanner.settings.BluescannerPreferences;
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

  ScanViewActivity screen;

  void configure(ConnectionSettings.ConnectionType type, boolean server, int port) {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString(BluescannerPreferences.SUFFIX_KEY, "\\n").commit();
    ConnectionSettings setup = ConnectionSettings.create(RuntimeEnvironment.getApplication(), AppConfig.AppMode.WIRELESS);
    setup.origin = ConnectionSettings.Origin.PC;
    setup.connectionType = type;
    setup.serverMode = server;
    setup.hostName = "127.0.0.1";
    setup.port = port;
    setup.autoConnect = true;
    AppConfig.getInstance().applySetup(setup);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    BoundServices.create(HistoryService.class, StdIOLocalService.class);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanViewActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    screen = Robolectric.buildActivity(ScanViewActivity.class, intent).setup().get();
    ShadowLooper.idleMainLooper();
  }

  /** A scan as the camera delivers it, with the configured prefix and suffix. */
  void scan(String code) {
    screen.submitData(ScanResult.create(AppConfig.InputSource.ScanDevice1, ScanManager.ScanSource.INTERNAL,
        new scan.model.ScanResult(new TextValue(code, "UTF-8"), BarcodeFormat.FORMAT_EAN_13, null)), false);
  }

  static void idleUntil(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(10);
    }
  }

  /** Reads lines from a peer and answers each one. */
  static Thread peer(Socket socket, List<String> lines) {
    Thread thread = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
        OutputStream out = socket.getOutputStream();
        String line;
        while ((line = in.readLine()) != null) {
          lines.add(line);
          out.write(("OK " + line + "\n").getBytes(StandardCharsets.UTF_8));
          out.flush();
        }
      } catch (Exception e) {
        // the peer was closed
      }
    });
    thread.start();
    return thread;
  }

  @Test
  public void tcpClientSendsRecordsInOrder() throws Exception {
    try (ServerSocket pc = new ServerSocket(0)) {
      List<String> lines = Collections.synchronizedList(new ArrayList<>());
      new Thread(() -> {
        try {
          peer(pc.accept(), lines);
        } catch (Exception e) {
          // closed
        }
      }).start();
      configure(ConnectionSettings.ConnectionType.TCP, false, pc.getLocalPort());
      scan("4006381333931");
      scan("12345");
      idleUntil(() -> lines.size() >= 2);
      assertEquals(Arrays.asList("4006381333931", "12345"), lines);
    }
  }

  @Test
  public void tcpServerDeliversRecordsToItsClient() throws Exception {
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    configure(ConnectionSettings.ConnectionType.TCP, true, port);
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
      peer(client, lines);
      idleUntil(() -> false == lines.isEmpty() || true);
      scan("111");
      scan("222");
      idleUntil(() -> lines.size() >= 2);
      assertEquals(Arrays.asList("111", "222"), lines);
    }
  }
}
