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
    ConnectionSettings setup = ConnectionSettings.create(RuntimeEnvironment.getApplication(), AppConfig.AppMode.WIRELESS);
    setup.origin = ConnectionSettings.Origin.PC;
    setup.connectionType = ConnectionSettings.ConnectionType.TCP;
    setup.serverMode = false;
    AppConfig.getInstance().applySetup(setup);

    PreferencesActivity main = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    // The connection is the first entry of the main settings screen.
    main.getPreferenceScreen().onItemClick(null, null, 0, 0);
    Intent editor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(TCPClientPreferences.class.getName(), editor.getComponent().getClassName());

    TCPClientPreferences tcp = Robolectric.buildActivity(TCPClientPreferences.class, editor).setup().get();
    tcp.onPreferenceChange(tcp.findPreference("STDIO.SERVER_ADDRESS"), "127.0.0.1");
    tcp.onPreferenceChange(tcp.findPreference("STDIO.SERVER_PORT"), "9100");

    DeviceSettings stored = DeviceConfigStore.loadDevice(new ResourcePreferences(RuntimeEnvironment.getApplication(), true), "STDIO.DEVICE0");
    assertEquals(ConnectionType.TCP_CLIENT, stored.datasourceType);
    assertEquals("127.0.0.1", ((TcpClientConfig) stored.datasourceSettings).address);
    assertEquals(9100, ((TcpClientConfig) stored.datasourceSettings).port);
  }
}
