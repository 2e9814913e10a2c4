/*
 * Robolectric tests that walk the setup wizard page by page by clicking buttons, typing into
 * fields and checking switches. Each test then checks where the wizard stands, through the
 * fragment getBackHandler returns, or what it saved in AppConfig. A fresh wizard with startupExtra
 * set is built before each test. The click helper runs the main looper after every click, so the
 * page a click leads to is attached before its views are looked up. Typing and the direct
 * setChecked calls change a view in place and are not followed by that step.
 */
package com.milerio.android.bluescanner.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import app.config.AppConfig;
import app.connection.ConnectionType;
import app.scanner.settings.BluescannerPreferences;
import c.d.a.f.editor.ScanActionEditor;
import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.scanview.ScanViewActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import run.AppTestRunner;

@RunWith(AppTestRunner.class)
public class WizardActivityTest {

  WizardActivity wizard;

  @Before
  public void start() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), WizardActivity.class)
        .putExtra(WizardActivity.startupExtra, true);
    wizard = Robolectric.buildActivity(WizardActivity.class, intent).setup().get();
    // Runs what setup posted to the main thread, so the first page is showing before a test clicks
    // on it.
    ShadowLooper.idleMainLooper();
  }

  void click(int id) {
    wizard.findViewById(id).performClick();
    ShadowLooper.idleMainLooper();
  }

  void type(int id, String text) {
    ((EditText) wizard.findViewById(id)).setText(text);
  }

  /**
   * Leaves the wizard on the settings page: PC scan destination first, then the given connection
   * button, then the server or client radio button.
   */
  void toSettings(int connection, boolean server) {
    click(R.id.fragment_wizard__scan_destination_btScanPc);
    click(connection);
    ((RadioButton) wizard.findViewById(server ? R.id.fragment_wizard__settings_rbServer : R.id.fragment_wizard__settings_rbClient)).setChecked(true);
  }

  /**
   * For a TCP client, Next leads to the save page. With 'always' switched on, OK must put the host
   * into the session's text and port 9100 into its value, turn asking for settings off, start the
   * scan screen and finish the wizard.
   */
  @Test
  public void tcpClientIsStoredAndTheScanScreenStarts() {
    toSettings(R.id.fragment_wizard__connection_btTcp, false);
    type(R.id.fragment_wizard__settings_edHostName, "127.0.0.1");
    type(R.id.fragment_wizard__settings_edPort, "9100");
    click(R.id.fragment_wizard__settings_btSettingsNext);
    ((CompoundButton) wizard.findViewById(R.id.fragment_wizard__save_switchAlways)).setChecked(true);
    click(R.id.fragment_wizard__save_btAlwaysOk);

    ScanActionEditor device = AppConfig.getInstance().getSession();
    assertEquals(ConnectionType.TCP_CLIENT, device.item.datasourceType);
    assertEquals("127.0.0.1", device.getText());
    assertEquals(9100, device.getValue());
    // False is the setting under which StartViewActivityTest expects the start button to open the
    // scan screen rather than the wizard.
    assertFalse(AppConfig.getInstance().preferences.getBooleanOrResource(
        BluescannerPreferences.ASK_FOR_SETTINGS_KEY, R.bool.bluescanner_preferences_ASK_FOR_SETTINGS));
    assertEquals(ScanViewActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    assertTrue(wizard.isFinishing());
  }

  /**
   * Unlike the TCP client, whose Next leads to the save page, a WebSocket client is followed by
   * the SSL page.
   */
  @Test
  public void webSocketClientGoesOnToTheSslPage() {
    toSettings(R.id.fragment_wizard__connection_btWebSocket, false);
    type(R.id.fragment_wizard__settings_edHostName, "127.0.0.1");
    type(R.id.fragment_wizard__settings_edPort, "8080");
    click(R.id.fragment_wizard__settings_btSettingsNext);
    assertTrue(wizard.getBackHandler() instanceof app.wizard.fragments.SslFragment);
    // A keystore path emptied while SSL was on no longer matters once SSL is off again.
    ((CompoundButton) wizard.findViewById(R.id.fragment_wizard__ssl_switchUseSSL)).setChecked(true);
    ((CompoundButton) wizard.findViewById(R.id.fragment_wizard__ssl_switchUseCustomKeystore)).setChecked(true);
    type(R.id.fragment_wizard__ssl_edCustomKeystoreLocation, "");
    ((CompoundButton) wizard.findViewById(R.id.fragment_wizard__ssl_switchUseSSL)).setChecked(false);
    // Next must now leave the SSL page, even though the keystore field is empty.
    click(R.id.fragment_wizard__ssl_btSSLNext);
    assertFalse(wizard.getBackHandler() instanceof app.wizard.fragments.SslFragment);
  }

  /**
   * Both attempts must stay on the settings page. The first has an empty host and a valid port;
   * the second has a valid host and port 70000, which is above 65535, the largest TCP port. After
   * the second refusal the settings error text must be shown.
   */
  @Test
  public void emptyHostOrPortOutOfRangeIsRefused() {
    toSettings(R.id.fragment_wizard__connection_btTcp, false);
    type(R.id.fragment_wizard__settings_edHostName, "");
    type(R.id.fragment_wizard__settings_edPort, "9100");
    click(R.id.fragment_wizard__settings_btSettingsNext);
    assertTrue(wizard.getBackHandler() instanceof app.wizard.fragments.SettingsFragment);
    type(R.id.fragment_wizard__settings_edHostName, "127.0.0.1");
    type(R.id.fragment_wizard__settings_edPort, "70000");
    click(R.id.fragment_wizard__settings_btSettingsNext);
    assertTrue(wizard.getBackHandler() instanceof app.wizard.fragments.SettingsFragment);
    assertEquals(wizard.getString(R.string.fragment_wizard__settings_tvErrorMsg_text_error),
        ((TextView) wizard.findViewById(R.id.fragment_wizard__settings_tvErrorMsgSettings)).getText().toString());
  }

  @Test
  public void backReturnsToThePreviousPage() {
    toSettings(R.id.fragment_wizard__connection_btTcp, false);
    // The looper is run after the back press, so any page change it posted has happened before the
    // check. From settings, back must land on the connection page and not leave the wizard.
    wizard.onBackPressed();
    ShadowLooper.idleMainLooper();
    assertTrue(wizard.getBackHandler() instanceof app.wizard.fragments.ConnectionFragment);
  }
}
