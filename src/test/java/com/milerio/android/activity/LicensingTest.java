/*
 * Robolectric tests in which a licence must be refused on this device: once for a code typed into
 * the manual licence screen, and once for a licence file in the download folder that the settings'
 * licence entry reads. Each test grants READ_PHONE_STATE, starts the screen, and then polls the
 * main looper with short sleeps until the result dialog appears. It then compares that dialog's
 * message text.
 */
package com.milerio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.widget.TextView;
import com.milerio.android.bluescanner.full.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import run.AppTestRunner;

@RunWith(AppTestRunner.class)
public class LicensingTest {

  @Test
  public void manualLicenseCodeIsRefusedForThisDevice() throws Exception {
    // Granted before the activity is built, so the permission is in place for the screen's whole
    // life.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    ManualLicense screen = Robolectric.buildActivity(ManualLicense.class).setup().get();
    // Without a code there is nothing to send.
    assertFalse(screen.executeButton.isEnabled());
    screen.codeEdit.setText("QUJDREVGR0hJSktM");
    screen.executeButton.performClick();
    // Polls up to 500 times with 10 ms sleeps, about five seconds. Each pass runs pending
    // main-looper tasks so the result dialog can be posted, and the sleeps give work on other
    // threads time to progress.
    for (int i = 0; i < 500 && ShadowAlertDialog.getLatestDialog() == null; i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(10);
    }
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    assertTrue(message, message.contains(screen.getString(R.string.commons_manual_license_msg_license_unknown)));
  }

  @Test
  public void licenceFileInTheDownloadFolderIsReadAndRefused() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    com.milerio.android.TApplication application = (com.milerio.android.TApplication) RuntimeEnvironment.getApplication();
    java.io.File file = app.support.StorageDirs.getInstance().getDownloadFile("license.xml");
    file.getParentFile().mkdirs();
    // The licence file is filled with this application's size, code and device serial, so every
    // attribute except the hash matches this installation.
    java.nio.file.Files.write(file.toPath(), ("<license_file version=\"1.0\"><milerio_license_list product=\"" + application.getSize()
        + "\" kind=\"" + application.getCode() + "\"><license device_id=\"" + application.getDeviceSerial()
        + "\" hash=\"QUJDREVGR0hJSktM\"/></milerio_license_list></license_file>").getBytes("UTF-8"));
    // The settings' licence entry checks the licence: the file's key is validated (only a key
    // starts a validation) and refused for this device.
    com.milerio.android.bluescanner.preference.PreferencesActivity settings =
        Robolectric.buildActivity(com.milerio.android.bluescanner.preference.PreferencesActivity.class).setup().get();
    settings.onPreferenceClick(settings.findPreference(app.preferences.CommonPreferenceKeys.LICENSE));
    // Keeps waiting while the latest dialog is a ProgressDialog. That class is also an
    // AlertDialog, so without this check the loop would stop on the progress dialog instead of the
    // result dialog. The limit is 300 passes.
    for (int i = 0; i < 300 && (ShadowAlertDialog.getLatestDialog() == null || ShadowAlertDialog.getLatestDialog() instanceof android.app.ProgressDialog); i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(10);
    }
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    assertEquals(settings.getString(R.string.commons_preferences_license_status_dialog_msg_err, "Invalid MOAS license key"), message);
    // The validator's expiration must read -2 after the refusal.
    assertEquals(-2L, application.getLicenseValidator().getExpiration());
  }
}
