/*
 * Checks a cold start of ApplicationFull from end to end. The test leaves an exported settings
 * file in the download location and writes a stored connection list, then builds a second
 * application on the same base context. It verifies that onCreate imports the settings and renames
 * the file, reports a missing licence and schedules the database job. Once DBService handles that
 * job, it checks that the database file exists and that the add-in registry is filled. Singletons
 * are reset before the new instance starts, so its onCreate reads the staged files and not objects
 * already built for the runner's application.
 */
package com.milerio.android.bluescanner.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.Context;
import android.preference.PreferenceManager;
import app.config.AppConfig;
import app.expiry.ExpiryChecker;
import app.common.AppUtils;
import com.milerio.android.bluescanner.database.DBService;
import app.connections.list.ConnectionManager;
import app.preferences.PreferencesAdmin;
import app.scanner.settings.BluescannerPreferences;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import run.AppTestRunner;

@RunWith(AppTestRunner.class)
public class ApplicationFullTest {

  @Test
  public void startImportsDownloadedSettingsAndReadsTheAddInList() throws Exception {
    // The runner has already created and started an ApplicationFull, and its base context is
    // reused below so the new instance sees the same files and preferences.
    Application first = RuntimeEnvironment.getApplication();
    assertEquals(ApplicationFull.class, first.getClass());
    // A settings file in the format that the app exports, left in the Download folder.
    PreferenceManager.getDefaultSharedPreferences(first).edit()
        .putString(BluescannerPreferences.PREFIX_KEY, "<<").commit();
    PreferencesAdmin admin = PreferencesAdmin.getInstance();
    // Writes the current preferences, including the "<<" prefix, to the export path; the copy
    // below then puts that file where the start looks for downloaded settings.
    admin.savePreferences(admin.exportPreferences);
    File download = new File(admin.downloadPreferences.path);
    download.getParentFile().mkdirs();
    Files.copy(new File(admin.getExportPath()).toPath(), download.toPath());
    // Clearing the preferences after the export means the prefix check further down can only pass
    // if the start imported the file.
    PreferenceManager.getDefaultSharedPreferences(first).edit().clear().commit();
    Files.write(new File(first.getFilesDir(), "connectionList.json").toPath(),
        "{\"addins\":[{\"addin_id\":\"a1\",\"name\":\"Office\",\"connection_state\":\"Invalid\",\"to_be_deleted\":false}]}"
            .getBytes(StandardCharsets.UTF_8));

    // Without this reset, the getInstance calls below would return objects built for the first
    // application, and the import would not be observed.
    AppTestRunner.resetSingletons();
    ApplicationFull app = new ApplicationFull();
    // attach is not public, so it is called through reflection with the first application's base
    // context, before onCreate, the same order the system uses.
    ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
        ClassParameter.from(Context.class, first.getBaseContext()));
    app.onCreate();

    assertEquals("<<", AppConfig.getInstance().getPrefix());
    // A successful import renames the file with an .imported suffix, so the original path must no
    // longer exist.
    assertFalse(download.exists());
    assertTrue(new File(download.getPath() + ".imported").exists());
    // No licence key and no billing service: the licence is missing.
    assertEquals(ExpiryChecker.ExpiryStatus.MISSING,
        ExpiryChecker.getLicenseState(app.getLicenseValidator().getExpiration()));
    assertNull(app.getLicenseService());
    // The start enqueues the database job; the system then hands its work to DBService.
    assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(998877));
    // The scheduled job is not run by the test, so onHandleWork is called directly with the
    // START_WRITABLE_DB_WBS action the job would deliver.
    Robolectric.setupService(DBService.class).onHandleWork(new Intent(app, DBService.class)
        .setAction(AppUtils.getQualifiedEnumName(DBService.ActionType.START_WRITABLE_DB_WBS)));
    assertTrue(app.getDatabasePath("wbs_data.db").exists());
    // The add-in a1 can only come from the connectionList.json written above, so its presence
    // shows the start read that file.
    assertNotNull(ConnectionManager.getInstance().registry.getAddIn("a1"));
  }
}
