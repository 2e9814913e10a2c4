package app.expiry;

import app.billing.LicenseEntry;
import app.license.License;
import app.license.UnlicensedLicense;
import app.license2.MoasLicense;
import app.license2.MoasLicenseFile;
import app.log.LogManager;
import app.log.Logger;

import com.milerio.android.TApplication;
import com.milerio.android.bluescanner.full.R;

import java.util.Calendar;

/**
 * Detects license expiration and Initiates the expiration date check
 * 
 * A Implementation has to define how the license ist acquired.
 * 
 */
public class ExpiryChecker {

    public static Logger log = LogManager.getLogger("Acme LicenseInfo");

    /** Expiration: December 31, 2099 */
    public static final long DEFAULT_EXPIRY;

    public int state;
    /**
     * Null means no expiration is known yet. Otherwise getLicenseState applies: negative is
     * missing, 0 is validation in progress, and a positive value is a deadline in epoch
     * milliseconds.
     */
    public Long expiration;
    /**
     * Time of the last acquisition that getExpiration started for a date already passed. The
     * initial 0 lets the first one through.
     */
    public long lastAcquireTime;
    public TApplication application;
    public License.Callback listener;
    public LicenseEntry license;
    public String licenseFile;

    public String errorMessage;

    static {
        Calendar cal = Calendar.getInstance();
        // clear() also drops the current time of day, so this is midnight at the start of that day
        // in the default time zone.
        cal.clear();
        cal.set(2099, Calendar.DECEMBER, 31);
        DEFAULT_EXPIRY = cal.getTimeInMillis();
    }

    /**
     * Creates an expiry checker for the passed application.
     * 
     * @param app
     *            The application to be checked for a defined expiration date
     */
    public ExpiryChecker(TApplication app) {
        this.application = app;

        licenseFile = application.getString(R.string.commons_MOAS_licenseFile);
        log.debug("LIC: LicenseInfo: m_sLicenseFile set to '%s'", licenseFile);

        this.expiration = null;
        this.errorMessage = null;
        this.listener = null;
        this.license = null;
        this.lastAcquireTime = 0;
        // -1 until a license has reported a status.
        this.state = -1;
    }

    /**
     * Returns the current license or creates a new one.
     */
    public License<String> createLicense() {
        // getLicense falls back to createDefaultLicense(), which returns null in this class, so a
        // new license is built below unless a subclass supplies one.
        License<String> license = getLicense();

        if (license == null) {
            TApplication application = getApplication();

            if (application.isDemoBuild()) {
                // Demo build without any licensing stuff
                license = new UnlicensedLicense(68);

            } else {
                MoasLicense moasLicense = new MoasLicense(application, log);

                // Create new Android License (License from TApplication)
                log.debug("LIC: TApplication.createDefaultLicense: Create new Android License");

                String licenseData = application.decryptLicenseData();
                final String moasUrl = application.getString(R.string.commons_MOAS_server_url);
                final MoasLicenseFile file = MoasLicenseFile.open(application, licenseFile, log);

                license = new AndroidLicense(application, licenseData, moasLicense, moasUrl, file);
            }
        }

        return license;
    }

    /**
     * Start license validation for the passed license. The passed license is
     * closed if the validation was not started and it is not the current
     * license.
     * 
     * @param license
     *            the license to be validated.
     * @return true if the validation has been started, false if validation was
     *         not possible.
     */
    public boolean startValidation(final License<String> license) {
        // Only a LicenseEntry becomes the current license. Any other license is validated and then
        // closed as not current.
        if (license instanceof LicenseEntry) {
            this.license = (LicenseEntry) license;
        }

        this.state = license.getStatus();
        this.expiration = license.getExpiration();

        boolean keepLicense = false;
        // Only an expiration of -1 starts validation. It is set to 0 first, so it reads as
        // VALIDATING while validate runs, and -1 is restored if validation did not start.
        if (this.expiration == -1) {
            this.expiration = (long) 0;
            keepLicense = license.validate(new LicenseValidationCallback(this));
            if (!keepLicense) {
                log.warn("License validation for " + license + " not started!");
                this.expiration = (long) -1;
            } else if (log.isEnabled()) {
                log.warn("License validation started");
            }
        }

        // if the license must not be kept, then it is disposed.
        if (!keepLicense && this.license != license) {
            license.close();
        }

        return keepLicense;
    }

    /**
     * Returns the license expiration date. The initial expiration value of null
     * means "do not know"; in this case, or if the known expiration date has
     * passed, a license acquisition is requested.
     * 
     * @return the current expiration value.
     */
    public long getExpiration() {
        if (this.expiration == null) {
            // no expiration date known yet, require an expiration
            // date now
            acquireLicense();

        } else if (this.expiration > 5000 && this.expiration < System.currentTimeMillis()) {
            // if a valid expiration date was known but now this date compares
            // Less than the actual date, acquire an update.

            long now = System.currentTimeMillis();

            // Max 60 minutes between calls to acquire a new license
            boolean requestUpdate = now - lastAcquireTime > 1000 * 60 * 60;

            if (requestUpdate) {
                lastAcquireTime = now;
                log.warn("Starting license acquisition procedure...");
                acquireLicense();
            }
        }

        // acquireLicense may already have changed expiration, so the refreshed field is returned.
        return expiration;
    }

    /**
     * Returns the application linked to the expiry checker.
     * 
     * @return A TApplication object
     */
    public TApplication getApplication() {
        return this.application;
    }

    /**
     * Get the license
     */
    public LicenseEntry getLicense() {
        // An entry with neither source nor store counts as absent and is replaced by
        // createDefaultLicense().
        if (this.license == null || (this.license.m_source == null && this.license.m_inventory == null)) {
            this.license = createDefaultLicense();
        }

        return this.license;
    }

    /**
     * Returns whether the current expiration value indicates a valid license.
     * 
     * @return true if the current expiration value indicates clear validity
     *         (non-null and not "just in process").
     * 
     */
    public boolean isValid() {
        ExpiryStatus status = getLicenseState(getExpiration());

        return status == ExpiryStatus.VALID;
    }

    /**
     * Starts the first validation of the license at application start.
     */
    public void initialize() {
        acquireLicense();
    }

    /**
     * Acquires a new license, using the license information provided.
     * 
     * @return {@code true}, if the validation has started, {@code false}
     *         otherwise
     */
    public boolean acquireLicense() {
        final License<String> license = createLicense();

        return startValidation(license);
    }

    /**
     * Returns whether the passed expiration date is valid.
     * 
     * @return true if the passed expiration date is valid
     */
    public static boolean isExpirationValid(final long expiry) {
        ExpiryStatus status = getLicenseState(expiry);

        return status == ExpiryStatus.VALID;
    }

    /**
     * Update this instance using the provided license.
     * 
     * @return false if the license has been ignored, true otherwise.
     * 
     */
    public boolean updateFromLicense(License<?> license) {
        final ExpiryStatus localState = getLicenseState(license.getExpiration());

        // A missing expiration with status 66 is dropped while the current expiration is usable,
        // so it cannot overwrite a known date.
        if (localState == ExpiryStatus.MISSING && isExpirationUsable(this.expiration)
                && license.getStatus() == 66) {
            log.error("Ignoring the upgrade in-app billing wrong license");
            return false;
        }

        this.state = license.getStatus();
        this.expiration = license.getExpiration();
        log.error("License expiration: %d", this.expiration);

        return true;
    }

    /**
     * Returns whether the passed expiration date can be used, e.g. permits a
     * decision on license validity (or about expiration).
     * 
     * @param expiration
     *            the expiration to be checked.
     * @return true if the expiration date is set and not pending validation.
     * @see #getLicenseState(long)
     */
    public static boolean isExpirationUsable(final long expiration) {
        ExpiryStatus status = getLicenseState(expiration);

        return status != ExpiryStatus.MISSING && status != ExpiryStatus.VALIDATING;
    }

    /**
     * Returns the state of the passed license expiration date.
     * 
     * @param expiration
     *            the value for the expiration date to check.
     * @return the expiration date validity: MISSING=negative, VALIDATING=0,
     *         VALID=expiration date >= current date, EXPIRED=expiration date <
     *         current date
     */
    public static ExpiryStatus getLicenseState(final long expiration) {
        // Special values are checked before the clock. Example: 0 is VALIDATING, never EXPIRED,
        // and a deadline equal to now is still VALID.
        if (expiration < 0) {
            return ExpiryStatus.MISSING;
        } else if (expiration == 0) {
            return ExpiryStatus.VALIDATING;
        } else if (expiration >= System.currentTimeMillis()) {
            return ExpiryStatus.VALID;
        } else {
            return ExpiryStatus.EXPIRED;
        }
    }

    /**
     * Create a default license if no licence information provided by the
     * application.
     * 
     */
    public LicenseEntry createDefaultLicense() {
        // Override point; returning null leaves getLicense() returning null.
        return null;
    }

    public enum ExpiryStatus {
        MISSING, VALIDATING, VALID, EXPIRED
    }

    /**
     * Implement the interface to handle callback events.
     * 
     * 
     */
    public class LicenseValidationCallback implements License.Callback {

        public ExpiryChecker owner;

        public LicenseValidationCallback(ExpiryChecker owner) {
            this.owner = owner;
        }

        @Override
        public void onResult(License<?> license, String detail, Throwable exception) {

            // Runs first so the error message and listener below see the new expiration. An
            // ignored result leaves the previous expiration in place.
            updateFromLicense(license);

            if (log.isEnabled()) {
                log.warn("License validation: end validation %1$d -> %2$s", owner.expiration, detail);
            }

            // Only a missing expiration records detail as the error; every other state clears it.
            if (getLicenseState(owner.expiration) == ExpiryStatus.MISSING) {
                log.info("License validation error while setting data: %s", detail, exception);
                owner.errorMessage = detail;

            } else {

                // In case of a successful renewal, clear any error info
                owner.errorMessage = null;

            }

            if (owner.listener != null) {
                owner.listener.onResult(license, detail, exception);
            }

            // Dispose new license if not the active license
            if (owner.license != license) {
                // The license stays open only if it became the current license.
                license.close();
            }

        }

    }

}
