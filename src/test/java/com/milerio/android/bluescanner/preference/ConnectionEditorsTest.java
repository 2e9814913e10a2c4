/*
 * Checks that the connection editors reached from the main settings screen store what is typed
 * into them, and that the settings engine sees the result. Either an applied setup or a type
 * picked on the STDIO.DATASOURCE_TYPE list decides which editor the entry at position 1 opens.
 * Each editor is then built from the started intent, and its onPreferenceChange or
 * onPreferenceClick is called as the preference framework would call it. Results are read back in
 * two ways: stored loads STDIO.DEVICE0 from the resource preferences, and
 * StdIOServiceManager.getDevice returns the device the engine holds. chooseType and editor carry
 * the shared steps, so each test only names its type and values.
 */
package com.milerio.android.bluescanner.preference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.config.AppConfig;
import app.config.stdio.DeviceConfigStore;
import app.connection.ConnectionType;
import app.connection.TcpClientConfig;
import app.preferences.ResourcePreferences;
import app.wizard.fragments.ConnectionSettings;
import com.milerio.stdio.android.preference.activity.TCPClientPreferences;
import device.connection.DeviceSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import run.AppTestRunner;

@RunWith(AppTestRunner.class)
public class ConnectionEditorsTest {

  @Test
  public void tcpClientEditorStoresHostAndPort() throws Exception {
    // A wireless PC setup over TCP in client mode; applying it makes the device a TCP client
    // before the settings screen opens.
    ConnectionSettings setup = ConnectionSettings.create(RuntimeEnvironment.getApplication(), AppConfig.AppMode.WIRELESS);
    setup.origin = ConnectionSettings.Origin.PC;
    setup.connectionType = ConnectionSettings.ConnectionType.TCP;
    setup.serverMode = false;
    AppConfig.getInstance().applySetup(setup);

    PreferencesActivity main = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    // The connection is the entry below the type chooser on the main settings screen.
    main.getPreferenceScreen().onItemClick(null, null, 1, 0);
    Intent editor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(TCPClientPreferences.class.getName(), editor.getComponent().getClassName());

    // The editor is built from that intent so it receives whatever extras the settings screen put
    // in it.
    TCPClientPreferences tcp = Robolectric.buildActivity(TCPClientPreferences.class, editor).setup().get();
    // Values are passed to onPreferenceChange as strings, as an EditTextPreference would pass
    // them; the port string "9100" is stored as the int 9100.
    tcp.onPreferenceChange(tcp.findPreference("STDIO.SERVER_ADDRESS"), "127.0.0.1");
    tcp.onPreferenceChange(tcp.findPreference("STDIO.SERVER_PORT"), "9100");

    // The device is loaded back from the STDIO.DEVICE0 key rather than read from the editor, so
    // the check covers what was persisted.
    DeviceSettings stored = DeviceConfigStore.loadDevice(new ResourcePreferences(RuntimeEnvironment.getApplication(), true), "STDIO.DEVICE0");
    assertEquals(ConnectionType.TCP_CLIENT, stored.datasourceType);
    assertEquals("127.0.0.1", ((TcpClientConfig) stored.datasourceSettings).address);
    assertEquals(9100, ((TcpClientConfig) stored.datasourceSettings).port);
  }

  /** The type chosen on the main settings screen, and its "Connection" entry clicked. */
  static Intent chooseType(ConnectionType type) {
    // The engine has stored its device, as it does when the app first connects.
    c.d.a.f.editor.StdIOServiceManager.getInstance().getDevice();
    PreferencesActivity main = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    // What the chooser's list dialog does with the picked item.
    ((android.preference.ListPreference) main.findPreference("STDIO.DATASOURCE_TYPE")).setValue(type.name());
    // Opening the connection entry after the value change shows which editor the newly chosen type
    // selects.
    main.getPreferenceScreen().onItemClick(null, null, 1, 0);
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  /** The device switched to the given type in the settings, and opened in its editor. */
  <T extends android.app.Activity> T editor(ConnectionType type, Class<T> editorClass) {
    Intent intent = chooseType(type);
    // Fails early with the wrong class name if the type leads to a different editor.
    assertEquals(editorClass.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(editorClass, intent).setup().get();
  }

  @Test
  public void typeChooserOpensEachTypesEditorAndTheEngineLoadsIt() {
    // The array is indexed by ConnectionType ordinal, so its order must follow the enum's
    // declaration order; a new constant without an entry here makes the lookup throw
    // ArrayIndexOutOfBoundsException.
    String[] editors = {"BluetoothClient", "BluetoothServer", "HttpClient", "TCPClient", "TCPServer",
        "UDPClient", "UDPServer", "WebsocketClient", "WebsocketServer"};
    for (ConnectionType type : ConnectionType.values()) {
      assertEquals("com.milerio.stdio.android.preference.activity." + editors[type.ordinal()] + "Preferences",
          chooseType(type).getComponent().getClassName());
      // After each choice the engine's device must already report that type, so the change reaches
      // the engine and not only the editor intent.
      assertEquals(type, c.d.a.f.editor.StdIOServiceManager.getInstance().getDevice().datasourceType);
    }
  }

  static DeviceSettings stored() throws Exception {
    return DeviceConfigStore.loadDevice(new ResourcePreferences(RuntimeEnvironment.getApplication(), true), "STDIO.DEVICE0");
  }

  @Test
  public void udpServerEditorStoresItsPortAndRefusesText() throws Exception {
    com.milerio.stdio.android.preference.activity.UDPServerPreferences udp =
        editor(ConnectionType.UDP_SERVER, com.milerio.stdio.android.preference.activity.UDPServerPreferences.class);
    // onPreferenceChange returns true for a number and false for "abc", and the preference
    // framework treats false as a refusal; the stored port therefore stays 9200.
    org.junit.Assert.assertTrue(udp.onPreferenceChange(udp.findPreference("STDIO.SERVER_PORT"), "9200"));
    org.junit.Assert.assertFalse(udp.onPreferenceChange(udp.findPreference("STDIO.SERVER_PORT"), "abc"));
    assertEquals(9200, ((app.connection.UdpServerConfig) stored().datasourceSettings).port);
  }

  @Test
  public void httpEditorStoresUrlAndMethod() throws Exception {
    com.milerio.stdio.android.preference.activity.HttpClientPreferences http =
        editor(ConnectionType.HTTP_CLIENT, com.milerio.stdio.android.preference.activity.HttpClientPreferences.class);
    // The address is stored exactly as typed, with host, port, path and query kept in one string.
    http.onPreferenceChange(http.findPreference("STDIO.SERVER_ADDRESS"), "127.0.0.1:8080/scan?data=");
    Intent requestPage = null;
    // The request page is a separate screen opened from this entry; the intent it starts is used
    // to build HttpRequestPreferences below.
    http.onPreferenceClick(http.findPreference("STDIO.REQUEST_PAGE"));
    requestPage = shadowOf(http).getNextStartedActivity();
    com.milerio.stdio.android.preference.activity.HttpRequestPreferences request =
        Robolectric.buildActivity(com.milerio.stdio.android.preference.activity.HttpRequestPreferences.class, requestPage).setup().get();
    // The string "POST" is stored as the RequestMethod.POST constant in the same device's
    // HttpConfig.
    request.onPreferenceChange(request.findPreference("STDIO.REQUEST_METHOD"), "POST");
    app.connection.HttpConfig config = (app.connection.HttpConfig) stored().datasourceSettings;
    assertEquals("127.0.0.1:8080/scan?data=", config.address);
    assertEquals(app.connection.HttpConfig.RequestMethod.POST, config.requestMethod);
  }

  @Test
  public void webSocketClientEditorStoresSsl() throws Exception {
    com.milerio.stdio.android.preference.activity.WebsocketClientPreferences ws =
        editor(ConnectionType.WEBSOCKET_CLIENT, com.milerio.stdio.android.preference.activity.WebsocketClientPreferences.class);
    ws.onPreferenceChange(ws.findPreference("STDIO.SERVER_ADDRESS"), "127.0.0.1");
    // SSL is a checkbox, so its new value is passed as a Boolean, not a string.
    ws.onPreferenceChange(ws.findPreference("STDIO.SSL_ENABLED"), Boolean.TRUE);
    app.connection.ServerSettings config = (app.connection.ServerSettings) stored().datasourceSettings;
    assertEquals("127.0.0.1", config.address);
    // The flag lives in the nested settings object of ServerSettings.
    org.junit.Assert.assertTrue(config.settings.sslEnabled);
  }

  @Test
  public void bluetoothEditorStoresAPairedDevice() throws Exception {
    android.bluetooth.BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager) RuntimeEnvironment.getApplication()
        .getSystemService(android.content.Context.BLUETOOTH_SERVICE)).getAdapter();
    // The test turns the adapter on and grants both Bluetooth permissions, which listing bonded
    // devices needs.
    shadowOf(adapter).setState(android.bluetooth.BluetoothAdapter.STATE_ON);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH,
        android.Manifest.permission.BLUETOOTH_CONNECT);
    android.bluetooth.BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
    shadowOf(paired).setName("Scanner PC");
    // A computer, as the PC reports itself.
    shadowOf(paired).setBluetoothClass(org.robolectric.util.ReflectionHelpers.callConstructor(android.bluetooth.BluetoothClass.class,
        org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, android.bluetooth.BluetoothClass.Device.COMPUTER_LAPTOP)));
    // The single bonded device is the only row the device dialog can show, so row 0 below is that
    // device.
    shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(java.util.Collections.singletonList(paired)));
    com.milerio.stdio.android.preference.activity.BluetoothClientPreferences editor =
        editor(ConnectionType.BLUETOOTH_CLIENT, com.milerio.stdio.android.preference.activity.BluetoothClientPreferences.class);
    com.milerio.stdio.android.preference.BluetoothDevicePreference device =
        (com.milerio.stdio.android.preference.BluetoothDevicePreference) editor.findPreference("STDIO.BLUETOOTH_DEVICE");
    // showDialog takes a saved-state Bundle; null shows the dialog fresh.
    device.showDialog(null);
    android.widget.ListView devices = device.getDialog().findViewById(com.milerio.android.bluescanner.full.R.id.bluetooth_devices_list);
    // Clicking row 0 picks the paired device, and idling lets its address be stored before it is
    // read back.
    devices.performItemClick(null, 0, 0);
    org.robolectric.shadows.ShadowLooper.idleMainLooper();
    assertEquals("00:11:22:33:44:55", ((app.connection.BluetoothDeviceSettings) stored().datasourceSettings).address);
  }

  @Test
  public void dataAndConnectScreensReachTheSendEngine() throws Exception {
    TCPClientPreferences tcp = editor(ConnectionType.TCP_CLIENT, TCPClientPreferences.class);
    // The data and connect pages are opened from the TCP editor, and each page is built from the
    // intent it started.
    tcp.onPreferenceClick(tcp.findPreference("STDIO.DATA_PAGE"));
    com.milerio.stdio.android.preference.activity.DataPreferences data = Robolectric.buildActivity(
        com.milerio.stdio.android.preference.activity.DataPreferences.class, shadowOf(tcp).getNextStartedActivity()).setup().get();
    data.onPreferenceChange(data.findPreference("STDIO.DATA_DELIMITER"), ";");
    tcp.onPreferenceClick(tcp.findPreference("STDIO.CONNECT_PAGE"));
    com.milerio.stdio.android.preference.activity.ConnectPreferences connect = Robolectric.buildActivity(
        com.milerio.stdio.android.preference.activity.ConnectPreferences.class, shadowOf(tcp).getNextStartedActivity()).setup().get();
    connect.onPreferenceChange(connect.findPreference("STDIO.CONNECT_ATTEMPTS"), "5");
    // The engine's device is checked here, not the stored copy: ";" arrives as the delimiter, and
    // the string "5" as the int 5.
    DeviceSettings engine = c.d.a.f.editor.StdIOServiceManager.getInstance().getDevice();
    assertEquals(";", engine.dataDelimiter);
    assertEquals(5, engine.connectAttempts);
  }
}
