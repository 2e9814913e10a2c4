/*
 * The license email, code and type are only read here, each from its own key with an empty default
 * and optional trimming. The device serial is read once into serialValue at construction, and
 * getSerial can generate and store a random one while it is still empty.
 */
package c.d.a;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The license email, code and type that a license stored for this app, and the device serial.
 * The values are kept in the app's private "license_types" preferences.
 */
public class LicenseTypes {

    public static final String KEY_EMAIL = "license_email";
    public static final String KEY_CODE = "license_code";
    public static final String KEY_TYPE = "license_type";
    public static final String KEY_SERIAL = "device_serial";

    /** The kind of device id a license key is bound to (ordinal 0: none). */
    public enum LicenseType {
        NONE,
        HIMEI,
        IMEI,
        SERIAL
    }

    public final Context context;
    /**
     * Only getSerial updates this after construction. A serial stored by calling
     * generateDeviceSerial directly is not seen here until a new instance is made.
     */
    public String serialValue;

    public LicenseTypes(Context context) {
        this.context = context;
        this.serialValue = store().getString(KEY_SERIAL, "");
    }

    /** The key type with the given name (any case), NONE for an empty or unknown one. */
    public static LicenseType fromString(String name) {
        // equalsIgnoreCase matches "imei" to IMEI; a null, empty or unknown name gives NONE.
        for (LicenseType type : LicenseType.values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return LicenseType.NONE;
    }

    public SharedPreferences store() {
        return context.getSharedPreferences("license_types", Context.MODE_PRIVATE);
    }

    public String getLicenseEmail(boolean trimmed) {
        return read(KEY_EMAIL, trimmed);
    }

    public String getLicenseCode(boolean trimmed) {
        return read(KEY_CODE, trimmed);
    }

    public String getLicenseType(boolean trimmed) {
        return read(KEY_TYPE, trimmed);
    }

    /**
     * The device serial; with {@code generate}, a missing serial is generated and stored first.
     */
    public String getSerial(boolean generate) {
        // With generate false, an empty serial is returned as it is.
        if (generate && serialValue.isEmpty()) {
            serialValue = generateDeviceSerial(true);
        }
        return serialValue;
    }

    /**
     * A new random device serial; with {@code store}, it is kept for later starts.
     */
    public String generateDeviceSerial(boolean store) {
        // A random UUID has 36 characters. Removing its four dashes leaves 32 hex digits, of which
        // the first 16 are kept and uppercased.
        String serial = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
        if (store) {
            // apply writes the preference in the background and does not report failure.
            store().edit().putString(KEY_SERIAL, serial).apply();
        }
        return serial;
    }

    private String read(String key, boolean trimmed) {
        String value = store().getString(key, "");
        return trimmed ? value.trim() : value;
    }
}
