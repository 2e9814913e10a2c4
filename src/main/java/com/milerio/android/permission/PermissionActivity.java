/*
 * Blocks progress until the requirements named in the intent, or in restored state, are met:
 * Bluetooth enabled, runtime permissions granted and, optionally, GPS on. checkRequirements drives
 * every check. onResume calls it unless a system prompt is outstanding, and each Bluetooth or
 * permission result calls it again. When every check passes, the activity finishes. A refused
 * Bluetooth prompt or a denied permission instead shows a toast, finishes and opens the home
 * screen.
 */
package com.milerio.android.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import app.permission.PermissionUtils;
import app.base.android.permission.PermissionState;
import app.common.AppUtils;

import com.milerio.android.bluescanner.full.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity which checks for available resources, permissions and settings:
 * <ul>
 * <li>permissions</li>
 * <li>enabled Bluetooth</li>
 * <li>enabled GPS (is optional)</li>
 * </ul>
 * This check is fired whenever this Activity is displayed.
 *
 */
public class PermissionActivity extends Activity {

    /**
     * {@link ArrayList} of {@link String}s defining the ID of the permissions which should be checked
     */
    public static final String PERMISSIONS_KEY = AppUtils.getQualifiedName(PermissionActivity.class, "PERMISSIONS");

    /**
     * {@link Boolean} indicating whether the availability of Bluetooth should be checked
     */
    public static final String BLUETOOTH_KEY = AppUtils.getQualifiedName(PermissionActivity.class, "BLUETOOTH");

    /**
     * {@link Boolean} indicating whether the GPS status should be checked
     */
    public static final String GPS_KEY = AppUtils.getQualifiedName(PermissionActivity.class, "GPS");

    /**
     * The request codes route results back: 1 goes to onActivityResult for the Bluetooth prompt,
     * and 2 goes to onRequestPermissionsResult.
     */
    private static final int BLUETOOTH_REQUEST_CODE = 1;

    private static final int PERMISSIONS_REQUEST_CODE = 2;

    /**
     * This view is only used as a handle for posting the GPS-dialog dismissal onto the UI thread.
     */
    public TextView dummyView;

    public PermissionState permissionState = new PermissionState();

    /**
     * Stays true while a Bluetooth or permission prompt is outstanding, so the resume that follows
     * that prompt does not start a second round of checks.
     */
    public boolean requestingPermissions = false;

    /**
     * Keeps the GPS prompt so that onResume can dismiss it once GPS is on, and so
     * checkRequirements does not open a second one.
     */
    public AlertDialog gpsDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.commons_permission);

        // Restored state uses the plain keys that onSaveInstanceState writes, while a fresh start
        // reads the class-qualified intent keys. Missing boolean extras default to false.
        if (savedInstanceState != null) {
            PermissionState state = this.permissionState;
            state.clear();
            state.setPermissions(savedInstanceState.getStringArrayList("PERMISSIONS"));
            state.setBluetooth(savedInstanceState.getBoolean("BLUETOOTH"));
            state.setGps(savedInstanceState.getBoolean("GPS"));
        } else {
            PermissionState state = this.permissionState;
            Intent intent = this.getIntent();
            state.clear();
            state.setPermissions(intent.getStringArrayListExtra(PERMISSIONS_KEY));
            state.setBluetooth(intent.getBooleanExtra(BLUETOOTH_KEY, false));
            state.setGps(intent.getBooleanExtra(GPS_KEY, false));
        }

        this.dummyView = (TextView) this.findViewById(R.id.permission_tvDummy);
    }

    @Override
    public void onResume() {
        super.onResume();


        /*
         * If GPS got enabled while the GPS dialog is still shown, remove the dialog.
         */
        if ((this.gpsDialog != null) && PermissionUtils.isGpsEnabled(this)) {
            // The dismissal is posted, so checkRequirements below runs first while gpsDialog is
            // still set. Because GPS is already on, that call skips the GPS branch.
            this.dummyView.post(new Runnable() {

                @Override
                public void run() {
                    // remove GPS dialog
                    PermissionActivity.this.gpsDialog.dismiss();
                    PermissionActivity.this.gpsDialog = null;


                }
            });
        }


        // continue with permission processing
        if (!this.requestingPermissions) {
            this.checkRequirements();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        PermissionState state = this.permissionState;
        outState.putStringArrayList("PERMISSIONS", (ArrayList<String>) state.permissions);
        outState.putBoolean("BLUETOOTH", state.bluetooth);
        outState.putBoolean("GPS", state.gps);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Bluetooth result is handled here; every other request code goes to the
        // superclass.
        if (requestCode == BLUETOOTH_REQUEST_CODE) {
            this.handleBluetoothResult(resultCode);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Any result other than RESULT_OK, including the 0 passed in when no adapter exists, counts as
     * a refusal.
     */
    public final void handleBluetoothResult(int resultCode) {
        this.requestingPermissions = false;
        if (resultCode != Activity.RESULT_OK) {
            Toast.makeText(
                    this,
                    this.getString(R.string.permission_msg_BluetoothNotActivated),
                    Toast.LENGTH_LONG).show();
            this.finish();
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(startMain);
        } else {
            this.checkRequirements();
        }
    }

    public final void checkRequirements() {
        boolean finish = false;

        // This is true only when a Bluetooth check was requested and the adapter is either missing
        // or switched off.
        boolean bluetoothDisabled = this.permissionState.bluetooth && !this.isBluetoothEnabled();
        // Counts the permissions still to request. It stays 0 on the Bluetooth branch and below
        // API 23, so the GPS check further down can still run in those cases.
        int i = 0;
        if (!bluetoothDisabled) {
            // Runtime permission checks exist only from API 23 onward. Below that, the permissions
            // step passes straight away.
            if (Build.VERSION.SDK_INT >= 23) {
                List<String> permissions = this.permissionState.permissions;
                List<String> permissionsToRequest = new ArrayList();
                if (Build.VERSION.SDK_INT >= 23) {
                    Iterator permissionIterator = permissions.iterator();

                    while(permissionIterator.hasNext()) {
                        String permission = (String)permissionIterator.next();
                        // Any result other than 0 (granted) is requested. Example: given [A, B]
                        // where only A is granted, i becomes 1, B is requested with code 2, and
                        // the GPS branch is skipped for this round.
                        if (this.checkSelfPermission(permission) != 0) {
                            permissionsToRequest.add(permission);
                        }
                    }
                }

                i = permissionsToRequest.size();
                if (i > 0) {
                    this.requestingPermissions = true;
                    this.requestPermissions((String[])permissionsToRequest.toArray(new String[i]), PERMISSIONS_REQUEST_CODE);
                } else {
                    finish = true;
                }
            } else {
                finish = true;
            }
        } else {
            this.requestingPermissions = true;
            // An adapter that exists but is off triggers the system enable prompt. No adapter at
            // all is treated as an immediate refusal.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            boolean isBluetoothSupported = adapter != null;
            if (isBluetoothSupported && !adapter.isEnabled()) {
                Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                this.startActivityForResult(btIntent, BLUETOOTH_REQUEST_CODE);
            }

            if (!isBluetoothSupported) {
                this.handleBluetoothResult(0);
            }
        }

        // GPS is checked only when no permission request was started, and the method returns early
        // if the GPS dialog is already on screen.
        if (i == 0 && this.permissionState.gps && !PermissionUtils.isGpsEnabled(this)) {
            if (this.gpsDialog != null && this.gpsDialog.isShowing()) {
                return;
            }
            String msgConfirm = this.getString(R.string.permission_msg_confirm_activate_gps);
            String msgNo = this.getString(R.string.permission_msg_GpsNotActivated);
            AlertDialog dialog = null;
            LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            // "gps" is the GPS provider's name. If this provider is enabled, no dialog is built
            // and gpsDialog becomes null, and this path does not finish the activity.
            boolean isGpsProviderEnabled = locationManager.isProviderEnabled("gps");
            if (!isGpsProviderEnabled) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                if (msgConfirm == null) {
                    msgConfirm = this.getString(R.string.commons_message_device_util_confirm_enable_gps);
                }

                // OK and Cancel both delegate to AppUtils. OK goes to the location-settings
                // helper, and Cancel passes along the GPS-not-activated message.
                dialog = dialogBuilder.setMessage(msgConfirm).setPositiveButton(android.R.string.ok, (dialogInterface, which) -> AppUtils.openLocationSettings(PermissionActivity.this, dialogInterface, which)).setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> AppUtils.handleDialogChoice(true, PermissionActivity.this, msgNo, dialogInterface, which)).create();
                dialog.show();
            }

            this.gpsDialog = dialog;
        } else if (finish) {
            // The activity finishes only after Bluetooth and permissions have passed and the GPS
            // branch did not apply.
            this.finish();
        }

    }

    private boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean ok;
        // Empty result arrays, as delivered for a cancelled request, count as failure. Results
        // with any other request code count as success.
        if ((permissions.length <= 0) || (grantResults.length <= 0)) {
            ok = false;
        } else if (requestCode == PERMISSIONS_REQUEST_CODE) {
            boolean denied = false;
            int[] results = grantResults;
            int count = grantResults.length;

            // The scan stops at the first non-zero (not granted) result. For example, [0, -1, 0]
            // is marked denied at the second element.
            for(int index = 0; index < count; ++index) {
                int r = results[index];
                if (r != 0) {
                    denied = true;
                    break;
                }
            }

            ok = !denied;
        } else {
            ok = true;
        }

        // The flag is cleared before the checks run again; checkRequirements sets it again if it
        // opens another prompt.
        this.requestingPermissions = false;
        if (ok) {
            this.checkRequirements();
        } else {
            Toast.makeText(this, this.getString(R.string.permission_msg_PermissionsNotAccepted), Toast.LENGTH_LONG).show();
            this.finish();
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(startMain);
        }
    }

}
