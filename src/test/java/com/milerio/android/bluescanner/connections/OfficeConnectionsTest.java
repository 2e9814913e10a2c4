package com.milerio.android.bluescanner.connections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import addinserver.AddInServerStandIn;
import android.content.Intent;
import app.config.AppConfig;
import app.wizard.fragments.ConnectionSettings;
import com.milerio.android.bluescanner.historyservice.service.HistoryService;
import com.milerio.android.bluescanner.wizard.WizardActivity;
import com.milerio.stdio.android.service.StdIOLocalService;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import run.AppTestRunner;
import run.BoundServices;

/** Office mode against the add-in server stand-in with two known add-ins. */
@RunWith(AppTestRunner.class)
public class OfficeConnectionsTest {

  AddInServerStandIn server;

  @Before
  public void startServer() throws Exception {
    Map<String, String> addIns = new LinkedHashMap<>();
    addIns.put("0A1B2C3D", "Sheet add-in");
    addIns.put("11223344", "Text add-in");
    int port;
    try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
      port = free.getLocalPort();
    }
    server = new AddInServerStandIn(port, addIns);
    server.start();
    // The device settings point at the stand-in (the office preset host is not called).
    ConnectionSettings setup = ConnectionSettings.create(RuntimeEnvironment.getApplication(), AppConfig.AppMode.OFFICE);
    // The stand-in speaks plain WebSocket.
    setup.setUseSsl(false);
    setup.hostName = "127.0.0.1";
    setup.port = port;
    setup.autoConnect = true;
    AppConfig.getInstance().applySetup(setup);
    BoundServices.create(HistoryService.class, StdIOLocalService.class);
  }

  @After
  public void stopServer() throws Exception {
    server.stop(100);
  }

  WizardActivity login(String code) {
    WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), WizardActivity.class)).setup().get();
    wizard.submitCode(code, false);
    return wizard;
  }

  @Test
  public void malformedCodeIsRefusedBeforeAnythingIsSent() {
    android.content.Context context = RuntimeEnvironment.getApplication();
    // A comma is no hex digit.
    WizardActivity wizard = login("0A1B,C3D");
    assertEquals(context.getString(com.milerio.android.bluescanner.full.R.string.fragment_wizard__login_method_error_invalid_code, "0A1B,C3D"),
        wizard.wizardState.statusText);
    assertTrue(server.requests.isEmpty());
  }

  @Test
  public void passwordGateAsksWhenTheLockIsSet() {
    app.config.LockConfig.getInstance().setPassword("secret");
    android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean(app.scanner.settings.BluescannerPreferences.LOCK_CONFIG_SETTINGS_KEY, false)
        .putBoolean(app.scanner.settings.BluescannerPreferences.LOCK_CONFIG_CONNECTIONS_KEY, true).commit();
    com.milerio.android.bluescanner.preference.PreferencesActivity settings =
        Robolectric.buildActivity(com.milerio.android.bluescanner.preference.PreferencesActivity.class).setup().get();
    settings.onPreferenceClick(settings.findPreference(com.milerio.android.bluescanner.preference.PreferencesActivity.CONNECTIONS_KEY));
    ShadowLooper.idleMainLooper();
    assertTrue(org.robolectric.Shadows.shadowOf(settings).getNextStartedActivity() == null);
    android.app.AlertDialog prompt = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    ((android.widget.EditText) prompt.findViewById(com.milerio.android.bluescanner.full.R.id.dialog_lockConfig_edPassword)).setText("secret");
    prompt.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(ConnectionsActivity.class.getName(),
        org.robolectric.Shadows.shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
  }
}
