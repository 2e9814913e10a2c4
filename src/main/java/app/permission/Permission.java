/*
 * Lists the runtime permissions the app can ask for, each tied to its Android manifest name and to
 * two string resource ids: a group label and an explanation. Several constants share a group label
 * while keeping their own explanation; for example, READ_CONTACTS and GET_ACCOUNTS both use the
 * contacts group. fromManifestName maps a system permission string back to a constant.
 */
package app.permission;

import android.Manifest;

import com.milerio.android.bluescanner.full.R;

/**
 * Represents a permission to be handled by the system.
 * 
 */
public enum Permission {

    CAMERA(
            Manifest.permission.CAMERA,
            R.string.commons_permissions_group_camera,
            R.string.commons_permissions_group_camera_explanation),
    READ_CONTACTS(
            Manifest.permission.READ_CONTACTS,
            R.string.commons_permissions_group_contacts,
            R.string.commons_permissions_group_contacts_explanation),
    GET_ACCOUNTS(
            Manifest.permission.GET_ACCOUNTS,
            R.string.commons_permissions_group_contacts,
            R.string.commons_permissions_group_contacts_accounts_explanation),
    ACCESS_FINE_LOCATION(
            Manifest.permission.ACCESS_FINE_LOCATION,
            R.string.commons_permissions_group_location,
            R.string.commons_permissions_group_location_explanation),
    READ_PHONE_STATE(
            Manifest.permission.READ_PHONE_STATE,
            R.string.commons_permissions_group_phone,
            R.string.commons_permissions_group_phone_explanation),
    CALL_PHONE(
            Manifest.permission.CALL_PHONE,
            R.string.commons_permissions_group_phone,
            R.string.commons_permissions_group_phone_call_explanation),
    SEND_SMS(
            Manifest.permission.SEND_SMS,
            R.string.commons_permissions_group_Send_SMS,
            R.string.commons_permissions_group_Send_SMS_explanation),
    WRITE_EXTERNAL_STORAGE(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            R.string.commons_permissions_group_storage,
            R.string.commons_permissions_group_storage_explanation);

    /**
     * Manifest names are distinct among the constants, so fromManifestName finds at most one
     * match.
     */
    public String manifestName;
    /**
     * Used by PermissionEntry.compareByLabel to order entries by their resolved group text.
     */
    public int groupLabel;
    public int explanation;

    private Permission(String manifestName, int groupLabel, int explanation) {
        this.manifestName = manifestName;
        this.groupLabel = groupLabel;
        this.explanation = explanation;
    }

    /**
     * Returns null for a null name or for one not listed here, such as READ_EXTERNAL_STORAGE; the
     * loop scans every constant and keeps the last match.
     */
    public static Permission fromManifestName(String permissionName) {
        Permission result = null;
        if (permissionName != null) {
            for (Permission permission : Permission.values()) {
                if (permission.manifestName.equals(permissionName)) {
                    result = permission;
                }
            }
        }
        return result;
    }
}
