/*
 * Reports whether a permission has been set, using a boolean stored in PreferenceStore under
 * "has_been_set_" plus the manifest name.
 */
package app.permission;

import android.content.Context;

import app.log.Logger;
import app.preferences.PreferenceStore;

public class PermissionStateStore {

    private static Logger log = PermissionUtils.log;

    public static PermissionStateStore instance;

    public PreferenceStore preferences;

    public enum PermissionSetState {
        PENDING, SET
    }

    public PermissionStateStore(Context context) {

        preferences = new PreferenceStore(context, true);
    }

    public PermissionSetState getPermissionState(Permission permission) {

        // A missing key reads as false, so a permission never recorded is PENDING.
        return preferences.getBoolean("has_been_set_" + permission.manifestName, false) ? PermissionSetState.SET
                : PermissionSetState.PENDING;
    }


}
