/*
 * Holds the request state of one permission: whether it is required, its last grant result and
 * whether it may still be asked for.
 */
package app.permission;

import android.content.Context;

/**
 * Represents a permission to be handled by the system.
 * 
 * 
 */
public class PermissionEntry {

    public Permission permission;

    public int grantResult;
    public boolean showAgain;
    public boolean isRequired;

    public PermissionEntry(Permission permission, boolean isRequired) {
        this.permission = permission;
        // -1 equals PackageManager.PERMISSION_DENIED, so a new entry counts as not granted until
        // it is checked.
        this.grantResult = -1;
        this.showAgain = true;
        this.isRequired = isRequired;
    }

    /**
     * Entries sharing a group label compare equal.
     */
    public static int compareByLabel(Context context, PermissionEntry p1, PermissionEntry p2) {
        String label1 = context.getString(p1.permission.groupLabel);
        String label2 = context.getString(p2.permission.groupLabel);
        return label1.compareToIgnoreCase(label2);
    }
}
