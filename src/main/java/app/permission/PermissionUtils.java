/*
 * Helpers for permission handling: a shared list of PermissionEntry records, a scan that finds
 * which of them are still missing, and checks for storage permissions and GPS.
 * findMissingPermissions filters the entries by their required flag and by the requested set. It
 * queries the grant state of each selected entry and stores it in that entry. It then returns the
 * denied permissions that may still be shown.
 */
package app.permission;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.content.pm.PackageManager;
import android.os.Build;

import app.log.LogManager;
import app.log.Logger;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class PermissionUtils {

    public static Logger log = LogManager.getLogger("Acme Permissions");

    /**
     * Shared static list that callers fill; findMissingPermissions sees only the entries added
     * here.
     */
    public static List<PermissionEntry> permissionEntries;

    public static List<PermissionEntry> getPermissionEntries() {
        if (permissionEntries == null) {
            permissionEntries = new ArrayList<PermissionEntry>();
        }
        return permissionEntries;
    }

    public static EnumSet<Permission> findMissingPermissions(Context context, boolean missingCritical, boolean missingOptional,
            EnumSet<Permission> permissionsToCheck, boolean showAlways) {
        log.warn("Permission List Size=" + getPermissionEntries().size());
        EnumSet<Permission> missingPermissions = EnumSet.noneOf(Permission.class);

        for (PermissionEntry permissionEntry : getPermissionEntries()) {

            Permission permission = permissionEntry.permission;

            boolean checkThisPermission = false;
            if (permissionsToCheck != null) {

                if (permissionsToCheck.contains(permission)) {
                    checkThisPermission = true;
                }

            } else {
                checkThisPermission = true;
            }

            // Required entries are selected when missingCritical is set and either showAlways is
            // set or the entry is in the set; optional entries need missingOptional and membership
            // in the set. A null set counts every entry as a member, so (true, false, null)
            // selects all required entries and no optional ones.
            if ((missingCritical && permissionEntry.isRequired && (showAlways || checkThisPermission))
                    || (missingOptional && !permissionEntry.isRequired && checkThisPermission)) {
                log.warn("Permission: " + permissionEntry.permission);

                // compute missing state: PERMISSION_GRANTED=0;
                // PERMISSION_DENIED=-1;
                permissionEntry.grantResult = context.checkCallingOrSelfPermission(permissionEntry.permission.manifestName);

                // Calculating result state
                if (permissionEntry.grantResult == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    log.error("findMissingPermissions: PERMISSION_GRANTED");
                } else {
                    // A denied entry whose showAgain is false is left out of the result.
                    if (permissionEntry.showAgain) {
                        log.error("findMissingPermissions: PERMISSION_DENIED, showAgain=" + permissionEntry.showAgain);

                        // The EnumSet holds each permission once, even if the list contains
                        // duplicate entries.
                        missingPermissions.add(permission);

                    } else {
                        log.error("findMissingPermissions: PERMISSION_DENIED, showAgain=" + permissionEntry.showAgain);
                    }
                }
            }

        }

        return missingPermissions;
    }

    public static boolean isStoragePermission(Permission permission) {
        // READ_EXTERNAL_STORAGE counts as a storage permission only on KitKat and later.
        return permission.manifestName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                // Read is needed in addition for kitkat and above
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                permission.manifestName.equals(Manifest.permission.READ_EXTERNAL_STORAGE));
    }


    /** @return true if the GPS location provider is on */
    public static boolean isGpsEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Returns false when no location service is available.
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
