/*
 * Wraps a MoasLicense and delegates status, expiry, key access and closing to it. The constructor
 * loads the key from the license file at once, so a later validate checks that key unless set has
 * replaced it. validate relays its result through a wrapping callback that names this wrapper as
 * the license.
 */
package app.expiry;

import app.license.License;
import app.license2.MoasLicense;
import app.license2.MoasLicenseFile;

import com.milerio.android.TApplication;

import java.io.IOException;

/**
 * The application's MOAS license: its key comes from the license file that is synchronised from
 * the external storage, and the MOAS license validates it for this device.
 */
public class AndroidLicense implements License<String> {

    /** The detail a license server sends to have the stored license reset. */
    public static final String RESET_COMMAND = "RESET";

    public final TApplication application;
    public final String licenseData;
    public final MoasLicense moasLicense;
    public final String moasUrl;
    public final MoasLicenseFile licenseFile;

    public AndroidLicense(TApplication application, String licenseData, MoasLicense moasLicense, String moasUrl,
            MoasLicenseFile licenseFile) {
        this.application = application;
        this.licenseData = licenseData;
        this.moasLicense = moasLicense;
        this.moasUrl = moasUrl;
        this.licenseFile = licenseFile;
        // Runs during construction, after all fields are set. The method is final, so no subclass
        // override can run on a partly built object.
        loadFromFile();
    }

    /**
     * Loads the key from the license file (copied from the external storage when it changed); a
     * loaded key waits for validation.
     */
    public final void loadFromFile() {
        // With no license file object, or no file at all, nothing is loaded and the key comes only
        // from set.
        if (licenseFile != null && licenseFile.hasAnyFile()) {
            try {
                licenseFile.synchronizeFile();
            } catch (IOException e) {
                // A failed copy is only logged; an internal file that is already present is still
                // read below.
                ExpiryChecker.log.info("LIC: license file not synchronized: %s", e.getMessage());
            }
            if (licenseFile.hasInternalFile()) {
                moasLicense.loadLicenseKeyFromFile(licenseFile);
            }
        }
    }

    /** True when a validation detail asks for the stored license to be reset. */
    public static boolean isResetCommand(String detail) {
        // Trims and ignores case, so " reset " matches; null never does.
        return detail != null && detail.trim().equalsIgnoreCase(RESET_COMMAND);
    }

    @Override
    public void close() {
        moasLicense.close();
    }

    @Override
    public void set(String licenseKey) {
        moasLicense.set(licenseKey);
    }

    /**
     * Validates the key (from the license file or set by hand); the callback is told about this
     * license.
     */
    @Override
    public boolean validate(final Callback callback) {
        return moasLicense.validate(new Callback() {
            @Override
            public void onResult(License<?> license, String message, Throwable cause) {
                // Callers receive this AndroidLicense as the license, not the MoasLicense that
                // produced the result.
                callback.onResult(AndroidLicense.this, message, cause);
            }
        });
    }

    @Override
    public int getStatus() {
        return moasLicense.getStatus();
    }

    @Override
    public long getExpiration() {
        return moasLicense.getExpiration();
    }

    @Override
    public String get() {
        return moasLicense.get();
    }

    @Override
    public String toString() {
        return "AndroidLicense" + moasLicense;
    }
}
