/*
 * Runs the office-mode wizard, the connections screen, the scan screen and the settings lock
 * against a local add-in server that knows two add-ins. Before each test, the server starts on a
 * free port, an office ConnectionSettings is pointed at it with SSL off and auto-connect on, it is
 * applied to AppConfig, and the history and StdIO services are bound. After each test, the
 * services are destroyed before the server stops. Results arrive only after the triggering call
 * returns, so tests pump the main looper and poll with idleUntil. Success is checked in
 * ConnectionManager's add-in registry and in the server's own collections.
 */
package com.milerio.android.bluescanner.connections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import addinserver.AddInServerStandIn;
import android.content.Intent;
import app.config.AppConfig;
import app.connections.list.ConnectionManager;
import app.wizard.fragments.ConnectionSettings;
import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.historyservice.service.HistoryService;
import com.milerio.android.bluescanner.wizard.WizardActivity;
import com.milerio.stdio.android.service.StdIOLocalService;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import run.AppTestRunner;
import run.BoundServices;

/** Office mode against the add-in server stand-in with two known add-ins. */
@RunWith(AppTestRunner.class)
public class OfficeConnectionsTest {

  /**
   * Created fresh for every test. The tests read its known, connected, requests and delivered
   * collections to see what the app did.
   */
  AddInServerStandIn server;
  /** The office connection, as the office edition's wizard starts with it. */
  ConnectionSettings setup;

  @Before
  public void startServer() throws Exception {
    // A LinkedHashMap keeps the add-ins in insertion order, which is the order
    // connectionsScreenListsAndDisconnectsAddIns expects them listed in.
    Map<String, String> addIns = new LinkedHashMap<>();
    addIns.put("0A1B2C3D", "Sheet add-in");
    addIns.put("11223344", "Text add-in");
    int port;
    // Binding port 0 lets the system pick a free port. The socket closes at the end of the block,
    // so the server can bind that port next.
    try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
      port = free.getLocalPort();
    }
    server = new AddInServerStandIn(port, addIns);
    server.start();
    // The device settings point at the stand-in (the office preset host is not called).
    setup = ConnectionSettings.create(RuntimeEnvironment.getApplication(), AppConfig.AppMode.OFFICE);
    // The stand-in speaks plain WebSocket.
    setup.setUseSsl(false);
    setup.hostName = "127.0.0.1";
    setup.port = port;
    setup.autoConnect = true;
    // The settings are stored before the services are bound below.
    AppConfig.getInstance().applySetup(setup);
    // Bound here and released by BoundServices.destroyAll in stopServer.
    BoundServices.create(HistoryService.class, StdIOLocalService.class);
  }

  @After
  public void stopServer() throws Exception {
    // The app's services end first, so that the app does not see the server go away.
    BoundServices.destroyAll();
    server.stop(100);
  }

  /**
   * Makes at most 500 rounds, each running the queued main-looper tasks and then sleeping 10 ms,
   * so it gives up after about five seconds. It returns quietly on timeout, and the caller's next
   * assertion then reports the failure.
   */
  static void idleUntil(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(10);
    }
  }

  /** The office edition's wizard, with the code entered. */
  ActivityController<WizardActivity> login(String code) {
    ActivityController<WizardActivity> wizard = Robolectric.buildActivity(WizardActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), WizardActivity.class)).setup();
    wizard.get().wizardState = setup;
    // submitCode creates the login manager for the current wizard state, shows the waiting page
    // and sends the code. Because goBackIfFailed is false, a failed login leaves the waiting page
    // in place instead of popping back.
    wizard.get().submitCode(code, false);
    return wizard;
  }

  @Test
  public void loginByAKnownCodeAddsTheAddIn() throws Exception {
    login("0A1B2C3D");
    // The login is done once the add-in's connection ID shows up in the registry.
    idleUntil(() -> ConnectionManager.getInstance().registry.getAddIn("0A1B2C3D") != null);
    assertEquals("Sheet add-in", ConnectionManager.getInstance().registry.getAddIn("0A1B2C3D").name);
    assertTrue(server.connected.containsKey("0A1B2C3D"));
  }

  @Test
  public void scannedQrCodeLogsIn() throws Exception {
    // The camera permission is granted up front so the scan button can go on to the capture step.
    org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
    WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), WizardActivity.class)).setup().get();
    wizard.wizardState = setup;
    // With initial set to false, the page goes on the back stack like any later wizard step.
    wizard.showPage(WizardActivity.WizardPage.LOGIN_METHOD, false);
    ShadowLooper.idleMainLooper();
    wizard.findViewById(R.id.fragment_wizard__login_method_btScanQrCode).performClick();
    ShadowLooper.idleMainLooper();
    // The camera reads the connection ID's QR code.
    Intent capture = org.robolectric.Shadows.shadowOf(wizard).getNextStartedActivityForResult().intent;
    // receiveResult routes the capture result to onActivityResult, which hands it to the
    // ZxingScanner engine. The extras carry the scanned text and the QR format.
    org.robolectric.Shadows.shadowOf(wizard).receiveResult(capture, android.app.Activity.RESULT_OK,
        new Intent().putExtra("com.milerio.android.zxing.SCAN_RESULT", "0A1B2C3D")
            .putExtra("com.milerio.android.zxing.SCAN_FORMAT", (android.os.Parcelable) barcode.BarcodeType.QR_CODE));
    // On DATA_RECEIVED, onStateChanged calls finishWizard, which calls finish(), so isFinishing
    // marks the end of a successful login.
    idleUntil(() -> wizard.isFinishing());
    assertEquals("Sheet add-in", ConnectionManager.getInstance().registry.getAddIn("0A1B2C3D").name);
  }

  @Test
  public void loginCancelledAtOnceLetsTheServiceGo() {
    // No looper idling happens between submitCode and cancelLogin, so the queued binding work has
    // not run when the login manager shuts down. The assertion checks that nothing stays
    // registered with the StdIO service manager.
    ActivityController<WizardActivity> wizard = Robolectric.buildActivity(WizardActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), WizardActivity.class)).setup();
    wizard.get().wizardState = setup;
    wizard.get().submitCode("0A1B2C3D", false);
    // Back on the waiting page before the service is bound.
    wizard.get().cancelLogin();
    assertTrue(c.d.a.f.editor.StdIOServiceManager.getInstance().listeners.isEmpty());
  }

  /** The code typed on the wizard's code page and sent with its Next button. */
  static void enterCode(WizardActivity wizard, String code) {
    ((android.widget.EditText) wizard.findViewById(R.id.fragment_wizard__enter_code_edCode)).setText(code);
    // The Next button validates the code before anything is sent.
    wizard.findViewById(R.id.fragment_wizard__enter_code_btEnterCodeNext).performClick();
    ShadowLooper.idleMainLooper();
  }

  static String shown(WizardActivity wizard, int textView) {
    return ((android.widget.TextView) wizard.findViewById(textView)).getText().toString();
  }

  @Test
  public void unknownOrMalformedCodeIsRefused() throws Exception {
    android.content.Context context = RuntimeEnvironment.getApplication();
    WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class,
        new Intent(context, WizardActivity.class)).setup().get();
    wizard.wizardState = setup;
    // The test opens the code page directly, skipping the login-method page.
    wizard.showPage(WizardActivity.WizardPage.ENTER_CODE, false);
    ShadowLooper.idleMainLooper();
    // The server does not know this connection ID: the waiting page shows its answer.
    enterCode(wizard, "99999999");
    // The expected text comes from the same string resource, formatted with the code.
    String notFound = context.getString(R.string.json_response_parser_msg_connection_id_not_found, "99999999");
    idleUntil(() -> notFound.equals(shown(wizard, R.id.fragment_wizard__waiting_txtWaiting)));
    assertEquals(notFound, shown(wizard, R.id.fragment_wizard__waiting_txtWaiting));
    // A comma is no hex digit: the code is refused before anything is sent, on the code page.
    wizard.onBackPressed();
    ShadowLooper.idleMainLooper();
    int requests = server.requests.size();
    enterCode(wizard, "0A1B,C3D");
    assertEquals(context.getString(R.string.fragment_wizard__login_method_error_invalid_code, "0A1B,C3D"),
        shown(wizard, R.id.fragment_wizard__enter_code_tvErrorMsgEnterCode));
    assertEquals(requests, server.requests.size());
    assertTrue(server.connected.isEmpty());
    // Neither attempt may register an add-in.
    assertTrue(ConnectionManager.getInstance().registry.getAddIns(false).isEmpty());
  }

  /** The add-ins that the connections screen lists. */
  static String listed(ConnectionsActivity screen) {
    // Joins the adapter's AddIn names, each followed by '|'. Two rows give "Sheet add-in|Text
    // add-in|", and an empty list gives "".
    android.widget.ListView list = screen.findViewById(com.milerio.android.bluescanner.full.R.id.fragment_connections__list_lvConnections);
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      names.append(((app.connections.list.AddIn) list.getAdapter().getItem(i)).name).append('|');
    }
    return names.toString();
  }

  @Test
  public void connectionsScreenListsAndDisconnectsAddIns() throws Exception {
    // Both add-ins are connected to this device on the server.
    server.connected.putAll(server.known);
    ConnectionsActivity screen = Robolectric.buildActivity(ConnectionsActivity.class).setup().get();
    ShadowLooper.idleMainLooper();
    // Refresh asks the server again, so the list reflects server.connected as it stands now.
    screen.findViewById(com.milerio.android.bluescanner.full.R.id.fragment_connections__list_btRefresh).performClick();
    idleUntil(() -> listed(screen).equals("Sheet add-in|Text add-in|"));
    assertEquals("Sheet add-in|Text add-in|", listed(screen));
    // Disconnect the first one, as its row's delete icon and the dialog's confirmation do.
    screen.listFragment.showDisconnectDialog(ConnectionManager.getInstance().registry.getAddIn("0A1B2C3D"));
    ShadowLooper.idleMainLooper();
    ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
        .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    idleUntil(() -> server.connected.size() == 1);
    // Only the second add-in may stay connected on the server.
    assertEquals("[11223344]", server.connected.keySet().toString());
    screen.findViewById(com.milerio.android.bluescanner.full.R.id.fragment_connections__list_btRefresh).performClick();
    idleUntil(() -> listed(screen).equals("Text add-in|"));
    assertEquals("Text add-in|", listed(screen));
  }

  /** The page that the scan screen's message view shows; empty while it shows none. */
  static String shownMessage(android.app.Activity screen) {
    // The message view may be absent, or may not have loaded anything yet. Either case yields "",
    // so the contains checks can be polled safely.
    android.webkit.WebView message = screen.findViewById(com.milerio.android.bluescanner.full.R.id.fragment_scan_view__message_wvDeviceMessage);
    org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL page =
        message == null ? null : org.robolectric.Shadows.shadowOf(message).getLastLoadDataWithBaseURL();
    return page == null ? "" : page.data;
  }

  @Test
  public void scanReachesTheAddInAndItsReplyIsShown() throws Exception {
    ActivityController<WizardActivity> wizard = login("0A1B2C3D");
    // The wizard closes once the add-in is connected.
    idleUntil(() -> wizard.get().isFinishing());
    // The wizard is taken fully through its lifecycle before the scan screen opens.
    wizard.pause().stop().destroy();
    // The device waits for the add-in's reply (its settings' "response required").
    AppConfig.getInstance().getSession().setResponseRequired(true);
    AppConfig.getInstance().getSession().setResponseTimeout(5000);
    org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_FINE_LOCATION);
    // These are the same task flags that finishWizard uses when it opens the scan screen.
    com.milerio.android.bluescanner.scanview.ScanViewActivity screen = Robolectric.buildActivity(
        com.milerio.android.bluescanner.scanview.ScanViewActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), com.milerio.android.bluescanner.scanview.ScanViewActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)).setup().get();
    ShadowLooper.idleMainLooper();
    screen.submitData(scan.manager.ScanResult.create(AppConfig.InputSource.ScanDevice1, scan.manager.ScanManager.ScanSource.INTERNAL,
        new scan.model.ScanResult(new scan.model.TextValue("4006381333931", "UTF-8"), scan.model.BarcodeFormat.FORMAT_EAN_13, null)), false);
    idleUntil(() -> !server.delivered.isEmpty());
    // The server records each delivery as "add-in name: data".
    assertEquals("[Sheet add-in: 4006381333931]", server.delivered.toString());
    // The add-in's reply reaches the scan screen's message view.
    idleUntil(() -> shownMessage(screen).contains("received 4006381333931"));
    String html = shownMessage(screen);
    assertTrue(html, html.contains("Sheet add-in received 4006381333931"));
  }

  @Test
  public void passwordGateAsksWhenTheLockIsSet() {
    // Only the connections lock is on, so opening connections must ask for the password while
    // settings stay open.
    app.config.LockConfig.getInstance().setPassword("secret");
    android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean(app.scanner.settings.BluescannerPreferences.LOCK_CONFIG_SETTINGS_KEY, false)
        .putBoolean(app.scanner.settings.BluescannerPreferences.LOCK_CONFIG_CONNECTIONS_KEY, true).commit();
    com.milerio.android.bluescanner.preference.PreferencesActivity settings =
        Robolectric.buildActivity(com.milerio.android.bluescanner.preference.PreferencesActivity.class).setup().get();
    settings.onPreferenceClick(settings.findPreference(com.milerio.android.bluescanner.preference.PreferencesActivity.CONNECTIONS_KEY));
    ShadowLooper.idleMainLooper();
    // Nothing may start before the password is entered.
    assertTrue(org.robolectric.Shadows.shadowOf(settings).getNextStartedActivity() == null);
    android.app.AlertDialog prompt = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    ((android.widget.EditText) prompt.findViewById(com.milerio.android.bluescanner.full.R.id.dialog_lockConfig_edPassword)).setText("secret");
    prompt.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // After the correct password, the connections screen is started.
    assertEquals(ConnectionsActivity.class.getName(),
        org.robolectric.Shadows.shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
  }
}
