package app.permission;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import app.log.Logger;

import com.milerio.android.permission.AskPermissionsActivity;
import com.milerio.android.permission.AskPermissionsDialog;

import java.util.EnumSet;

/**
 * Provides Mechanisms for Requesting Permissions from the user
 * 
 * 
 */
public class PermissionRequester {

    public static Logger log = PermissionUtils.log;

    public Context context;
    public AskPermissionReceiver receiver;
    public OpenCounter counter;

    public static PermissionRequester instance;

    public Class<? extends Activity> successorActivity;

    public PermissionRequester(Context context, int maxOpens, Class<? extends Activity> successorActivity) {
        super();
        if (context != null)
        {
            // The application context is stored, so the shared instance and its receiver do not
            // hold an activity.
            context = context.getApplicationContext();
        }
        this.context = context;
        counter = new OpenCounter(maxOpens);
        this.successorActivity = successorActivity;
    }

    public static PermissionRequester getInstance(Context context, int maxOpens) {
        return getInstance(context, maxOpens, null);
    }

    public static PermissionRequester getInstance(Context context, int maxOpens, Class<? extends Activity> successorAfterPermission) {
        // Only the first call's maxOpens and successor are used. Later calls only re-register when
        // FINISHED has removed the receiver.
        if (instance == null) {
            log.error("AskPermissionManager:create");
            instance = new PermissionRequester(context, maxOpens, successorAfterPermission);
            instance.registerReceiver(context);
        }
        log.error("AskPermissionManager:getInstance");
        if (instance.receiver == null) {
            instance.registerReceiver(context);
        }
        return instance;
    }

    /**
     * Register the receiver for standard Permission results to be triggered
     */
    public void registerReceiver(Context context) {
        // An existing receiver object is reused.
        if (receiver == null) {
            receiver = new AskPermissionReceiver();
        }
        IntentFilter filter = new IntentFilter();
        // Action names include the package name, so copies of this code in other apps use
        // different actions.
        filter.addAction(buildActionName("FINISHED", context.getApplicationContext()));
        filter.addAction(buildActionName("OPEN_ACTIVITY", context.getApplicationContext()));
        filter.addAction(buildActionName("OPEN_SETTINGS", context.getApplicationContext()));
        // From API 33 a runtime receiver must state whether it is exported; RECEIVER_NOT_EXPORTED
        // accepts only this app's broadcasts. Registration uses the stored context, and the
        // parameter only builds the names.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Checks all permissions. This first checks if there are missing permissions at all. And
     * secondly, if missing permissions should be called. If the current count
     * does not match the open count, then no action is taken, also if missing
     * permissions should be shown.
     * 
     * @return true if the permissions dialog has been opened.
     */
    public boolean checkAllPermissions() {
        // Critical permissions only, from every entry, with the open counter honoured.
        return checkPermissionsInternal(true, false, null, false, false);
    }

    /**
     * Sends a broadcast containing the final handling of the permissions.
     * 
     * May also contain extras on how to follow up on the permission actions.
     * 
     */
    public static void sendFinishedBroadcast(Context context, Class<? extends Activity> successorClass) {
        log.warn("Send Callback: BROADCAST_FINISHED");
        Intent intent = new Intent(buildActionName("FINISHED", context.getApplicationContext()));
        // setPackage delivers the broadcast only within this app.
        intent.setPackage(context.getPackageName());
        if (successorClass != null) {
            // A Class is Serializable, and the receiver reads it back with getSerializableExtra.
            intent.putExtra("START_AFTER_FINISH", successorClass);
            log.warn("BROADCAST_FINISHED:Activity to start: " + successorClass.getName());
        }
        context.sendBroadcast(intent);
    }

    /**
     * Checks single permissions. In contrast to
     * {@link #checkAllPermissions()} this does not regard the open
     * count.
     * 
     * @return true if the permissions dialog has been opened.
     */
    public boolean checkPermissions(EnumSet<Permission> permissionsToCheck) {
        // Both critical and optional permissions, limited to the given set, with the counter
        // ignored.
        return checkPermissionsInternal(true, true, permissionsToCheck, false, true);
    }

    /**
     * Initiate a permission check for missing permissions and ask the user to
     * permit missing permissions.
     * 
     * @param missingCritical
     *            the missing critical
     * @param missingOptional
     *            the missing optional
     * @param permissionsToCheck
     *            List of Permissions to check, all Permission elements are
     *            checked if null
     * @param ignoreCount
     *            A Boolean that indicates if opencounter should be ignored and
     *            the dialog always opens
     * @return true if the dialog is opened
     */
    public final boolean checkPermissionsInternal(boolean missingCritical, boolean missingOptional, EnumSet<Permission> permissionsToCheck,
            boolean showAlways, boolean ignoreCount) {
        boolean openedPermissionsDialog = false;

        EnumSet<Permission> missingPermissions = PermissionUtils.findMissingPermissions(context, missingCritical, missingOptional,
                permissionsToCheck,
                showAlways);

        log.error("++ checkPermissions - missingPermissions=%s ", missingPermissions);

        // No missing permissions leaves the counter unchanged.
        if (!missingPermissions.isEmpty()) {
            // Example with maxOpens 3: the first check opens and resets to 0, the next three
            // checks only count up to 3, and the fourth opens again. With maxOpens 0 every check
            // opens.
            log.error("-- checkPermissions - current=%d max=%d ", counter.openCount, counter.maxOpens);

            // Check if dialog should be opened by comparing counter
            if (ignoreCount || (counter.openCount >= counter.maxOpens)) {
                // Start Dialog with missing Permissions
                openedPermissionsDialog = true;
                openPermissionsDialog(context, missingPermissions);
            } else {
                // Increase open count
                counter.openCount++;
            }
        }
        return openedPermissionsDialog;
    }

    private void openPermissionsDialog(Context context, EnumSet<Permission> missingPermissions) {
        log.error("-- openPermissionsDialog");
        // The reset comes before the start, so counting restarts from this opening.
        resetOpenCounter();
        Intent dialogIntent = new Intent(context, AskPermissionsDialog.class);
        // NEW_TASK is required because the stored context is not an activity.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.putExtra(AskPermissionsDialog.MISSING_PERMISSIONS_EXTRA, missingPermissions);
        context.startActivity(dialogIntent);
    }

    public void openPermissionsActivity(Context context, Bundle extras) {
        // Create the Intent for the permissions activity
        log.error("-- openPermissionsActivity - Extras: %s", extras);
        Intent activityIntent = new Intent(context, AskPermissionsActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null)
        {
            activityIntent.putExtras(extras);
        }
        context.startActivity(activityIntent);
    }

    public void openPreferences() {
        Bundle extras = new Bundle();
        extras.putBoolean("START_PREFERENCES", true);
        openPermissionsActivity(context, extras);

    }

    public void openSuccessorActivity(Context context, Class<? extends Activity> successorClass) {
        if (successorClass != null) {
            log.error("-- openSuccessorActivity");
            Intent successorActivity = new Intent(context, successorClass);
            successorActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(successorActivity);
        }
    }

    /**
     * Opens the application specific system settings page.
     */
    public void openAppSettings(Context context) {
        log.error("-- openAppSystemSettings");
        // The package URI selects this app's own details page in system settings.
        Uri packageUri = Uri.fromParts("package", context.getPackageName(), null);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(packageUri);
        context.startActivity(intent);
    }

    /**
     * Sends a broadcast with the passed action.
     */
    public static void sendCallbackBroadcast(Context context, String action) {
        log.warn("Send Callback: " + action);
        Intent callback = new Intent(action);
        callback.setPackage(context.getPackageName());
        context.sendBroadcast(callback);
    }

    public static String buildActionName(String command, Context context) {
        // Example: the canonical class name, then "_", the package, "_FINISHED".
        return PermissionRequester.class.getCanonicalName() + "_" + context.getPackageName() + "_"
                + command;
    }

    /**
     * A Container for reset and increment of the current number of open events.
     * 
     */
    public class OpenCounter {
        public int openCount;
        public int maxOpens;

        OpenCounter(int maxOpens) {
            // Starting at maxOpens makes the first check open the dialog.
            this.maxOpens = maxOpens;
            // Set current value high so, dialog opens on first re-check.
            this.openCount = this.maxOpens;
        }
    }

    public class AskPermissionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                log.error("-- ACTION received: %s", action);
                // FINISHED unregisters through the stored context it was registered on. Clearing
                // receiver lets getInstance register again later.
                if (action.equals(buildActionName("FINISHED", receiverContext.getApplicationContext()))) {
                    context.unregisterReceiver(receiver);
                    receiver = null;
                    resetOpenCounter();
                    if (intent.hasExtra("START_AFTER_FINISH")) {
                        @SuppressWarnings("unchecked")
                        Class<? extends Activity> successorActivity = (Class<? extends Activity>) intent
                                .getSerializableExtra("START_AFTER_FINISH");
                        openSuccessorActivity(context, successorActivity);
                    }
                } else if (action.equals(buildActionName("OPEN_ACTIVITY", receiverContext.getApplicationContext()))) {
                    // Uses the stored application context, not receiverContext.
                    PermissionRequester.this.openPermissionsActivity(context, null);
                } else if (action.equals(buildActionName("OPEN_SETTINGS", receiverContext.getApplicationContext()))) {
                    PermissionRequester.this.openAppSettings(context);
                } else {
                    log.info("Internal Error: Unhandled broadcast action: %s", action);
                }

            }
        }

    }

    public void resetOpenCounter() {
        counter.openCount = 0;
        log.warn("resetOpenCounter - count = %d", counter.openCount);
    }

}
