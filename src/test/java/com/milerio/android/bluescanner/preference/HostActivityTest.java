/*
 * Checks the host screen's validation and save path. After a TCP client setup is applied, a custom
 * host with port 70000 is refused with the invalid-port message. The same host with port 9100 is
 * then accepted and becomes the session's text and value. The state object is set directly, so the
 * test covers the OK button's checks rather than the input views.
 */
package com.milerio.android.bluescanner.preference;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;
import app.config.AppConfig;
import app.host.settings.ServerOptionList;
import app.wizard.fragments.ConnectionSettings;
import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.preference.host.HostActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import run.AppTestRunner;

@RunWith(AppTestRunner.class)
public class HostActivityTest {

  @Test
  public void customHostIsStoredAndAPortOutOfRangeRefused() {
    ConnectionSettings setup = ConnectionSettings.create(RuntimeEnvironment.getApplication(), AppConfig.AppMode.WIRELESS);
    setup.origin = ConnectionSettings.Origin.PC;
    setup.connectionType = ConnectionSettings.ConnectionType.TCP;
    setup.serverMode = false;
    AppConfig.getInstance().applySetup(setup);
    HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
    ShadowLooper.idleMainLooper();
    host.getState().setType(ServerOptionList.ServerType.CUSTOM);
    host.getState().host = "192.0.2.10";
    // 70000 is above the TCP port maximum of 65535, so pressing OK puts the invalid-port message
    // into the state's error.
    host.getState().port = 70000;
    host.findViewById(R.id.fragment_host_btOk).performClick();
    assertEquals(host.getString(R.string.fragment_host_error_invalid_port), host.getState().error);
    host.getState().port = 9100;
    host.findViewById(R.id.fragment_host_btOk).performClick();
    // Idling lets the accepted host and port reach the session before they are read.
    ShadowLooper.idleMainLooper();
    assertEquals("192.0.2.10", AppConfig.getInstance().getSession().getText());
    assertEquals(9100, AppConfig.getInstance().getSession().getValue());
  }
}
