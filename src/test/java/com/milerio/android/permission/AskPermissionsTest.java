/*
 * Robolectric tests of the runtime-permission flow. The first drives it from the scan screen: the
 * edit form's jsBridge asks for a barcode scan while the camera permission is not granted. The app
 * must then start AskPermissionsDialog, whose text names the camera's permission group and whose
 * yes button starts AskPermissionsActivity. The other two tests start PermissionActivity directly
 * with CAMERA in its PERMISSIONS_KEY list, once with the permission granted beforehand and once
 * without.
 */
package com.milerio.android.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import app.scan.dialog.EditFormFragment;
import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.historyservice.service.HistoryService;
import com.milerio.android.bluescanner.scanview.ScanViewActivity;
import com.milerio.stdio.android.service.StdIOLocalService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import run.AppTestRunner;
import run.BoundServices;

@RunWith(AppTestRunner.class)
public class AskPermissionsTest {

  @Test
  public void deniedCameraIsAskedFor() {
    // The scan screen binds these two services. BoundServices answers those binds with real
    // instances, and the runner destroys them after the test.
    BoundServices.create(HistoryService.class, StdIOLocalService.class);
    ScanViewActivity screen = Robolectric.buildActivity(ScanViewActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), ScanViewActivity.class)).setup().get();
    ShadowLooper.idleMainLooper();
    ((EditFormFragment) screen.editFragment).jsBridge.scanBarcode("barcode", "");
    // Runs the work the scan request posted, so the activities it starts are recorded before they
    // are read.
    ShadowLooper.idleMainLooper();
    Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // Other activities may be started before the dialog. getNextStartedActivity removes one intent
    // per call, so the loop drops those until it reaches the dialog's intent; if the dialog was
    // never started, the loop stops with ask null.
    while (ask != null && !AskPermissionsDialog.class.getName().equals(ask.getComponent().getClassName())) {
      ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
    AskPermissionsDialog dialog = Robolectric.buildActivity(AskPermissionsDialog.class, ask).setup().get();
    String text = ((TextView) dialog.findViewById(R.id.commons_ask_permission_dialog_text)).getText().toString();
    // The dialog text is passed as the assertion message, so a failure shows what the dialog
    // actually said.
    assertTrue(text, text.contains(dialog.getString(app.permission.Permission.CAMERA.groupLabel)));
    dialog.findViewById(R.id.commons_ask_permission_dialog_button_yes).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(AskPermissionsActivity.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void permissionCheckFinishesOnceEverythingIsThere() {
    // Granted before the activity is built, so its check finds nothing missing.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
    Intent check = new Intent(RuntimeEnvironment.getApplication(), PermissionActivity.class)
        .putStringArrayListExtra(PermissionActivity.PERMISSIONS_KEY,
            new java.util.ArrayList<>(java.util.Collections.singletonList(android.Manifest.permission.CAMERA)));
    PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, check).setup().get();
    ShadowLooper.idleMainLooper();
    // With nothing to ask for, the activity must finish on its own.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void missingPermissionIsRequested() {
    // Nothing is granted here, so the activity must ask Android for CAMERA. Robolectric records
    // that request, and getLastRequestedPermission reads it back.
    Intent check = new Intent(RuntimeEnvironment.getApplication(), PermissionActivity.class)
        .putStringArrayListExtra(PermissionActivity.PERMISSIONS_KEY,
            new java.util.ArrayList<>(java.util.Collections.singletonList(android.Manifest.permission.CAMERA)));
    PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, check).setup().get();
    ShadowLooper.idleMainLooper();
    assertEquals(android.Manifest.permission.CAMERA,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
  }
}
