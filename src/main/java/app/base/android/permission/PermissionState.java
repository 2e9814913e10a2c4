/*
 * Collects the requirements of one permission check in public fields; clear resets them so the
 * object can be reused.
 */
package app.base.android.permission;

import java.util.ArrayList;
import java.util.List;

/**
 * What a permission check asks for: the runtime permissions, and whether Bluetooth and GPS must be on.
 */
public class PermissionState {

    public List<String> permissions = new ArrayList<>();
    public boolean bluetooth;
    public boolean gps;

    public void clear() {
        // A fresh list is assigned, so a list handed out earlier keeps its entries.
        permissions = new ArrayList<>();
        bluetooth = false;
        gps = false;
    }

    public void setPermissions(List<String> permissions) {
        // Copies the caller's list; null becomes an empty list.
        this.permissions = permissions != null ? new ArrayList<>(permissions) : new ArrayList<String>();
    }

    public void setBluetooth(boolean bluetooth) {
        this.bluetooth = bluetooth;
    }

    public void setGps(boolean gps) {
        this.gps = gps;
    }
}
