package app.billing;

import android.text.TextUtils;

import app.expiry.ExpiryChecker;
import app.license.License;

/**
 * This -VERY SIMPLE- utility class is responsible to hold and propagate
 * Google Play or Manual license information (aka Google Play Activations).
 */
public class LicenseInfo {

    /**
     * Enumeration of licensing status for Google Play and Manual licenses.
     */
    public enum LicenseState {
        NotInit,         //!< License has not been initialized.
        CannotValidate,  //!< Given activation code cannot be validated (i.e. internet is required).
        Validating,      //!< Activation is ongoing.
        Invalid,         //!< Given activation is not valid (cannot be activated).
        NearlyExpired,   //!< Only nearly expired licenses can be detected (for Trial or Expiration).
        Expired,         //!< Google Play or Manual license is not valid (aka expired).
        Valid            //!< Google Play or Manual license is valid.
    }

    /**
     * Enumeration of license sources for Google Play and Manual licenses.
     */
    public enum LicenseSource {
        NotInit,         //!< License has not been initialized.
        LicenseFile,     //!< Google Play activation has been performed.
        ActivationFile,  //!< Manual activation has been performed (dropping Android activation file).
        Manual           //!< Manual activation has been performed (filling an activation code).
    }

    /*
     * Attributes
     */
    public License<String>   cache;
    public LicenseSource source;
    public String        cachedKey;
    public long          cacheTime;
    public BillingConnection provider;
    public String        extra;

    public LicenseState status;
    public boolean      validating;

    /*
     * Public methods
     */
    public LicenseInfo() {
        this.cache    = null;
        this.source   = LicenseSource.NotInit;
        this.provider = null;
        this.cachedKey = null;
        this.cacheTime = -1L;
        this.extra    = null;
        this.status   = LicenseState.NotInit;
    }

    public static LicenseInfo create(License<String> license,
                                     BillingConnection  connection,
                                     String         extra) {
        LicenseInfo info = new LicenseInfo(license, connection, extra);
        info.setStatus(info.computeStatus());

        return info;
    }

    public final LicenseState computeStatus() {
        LicenseState status = LicenseState.NotInit;

        // An ongoing activation takes precedence over cache and expiry state.
        if (this.validating) {
            status = LicenseState.Validating;
        } else if (((cache == null) || TextUtils.isEmpty(this.cachedKey)) &&
                !TextUtils.isEmpty(((MoasLicenseTask.ActivationInfo) this.provider).activationCode)) {
            // switch on the position of the connection state
            switch (((MoasLicenseTask.ActivationInfo) this.provider).connectionState.ordinal()) {
                // Only the second connection state yields CannotValidate; every other state counts
                // as Invalid.
                case 1:
                    status = LicenseState.CannotValidate;
                    break;

                default:
                    status = LicenseState.Invalid;
                    break;
            }
        } else {
            // switch on the position of the expiry status
            switch (ExpiryChecker.getLicenseState(cacheTime).ordinal()) {
                // Branches follow the ordinal of ExpiryChecker's status for cacheTime; reordering
                // that enum changes these results.
                case 1:
                    status = LicenseState.Validating;
                    break;

                case 2:
                    // Thirty days in milliseconds: 30 * 24 * 3600 * 1000 = 2,592,000,000, computed
                    // as long to avoid int overflow.
                    long threshold = cacheTime - ((long) 30 * 24 * 3600 * 1000);
                    // If the date thirty days before expiry has already passed, the license is
                    // within its last thirty days.
                    boolean nearEol = (ExpiryChecker.getLicenseState(threshold) == ExpiryChecker.ExpiryStatus.EXPIRED);

                    status = (nearEol ? LicenseState.NearlyExpired : LicenseState.Valid);
                    break;

                case 3:
                    status = LicenseState.Expired;
                    break;

                default:
                    status = LicenseState.Invalid;
                    break;
            }
        }

        return status;
    }

    public final void setStatus(LicenseState status) {
        this.status = status;
    }

    public LicenseInfo(License<String> cache,
                        BillingConnection    provider,
                        String           extra) {
        // Initialize cache internal values
        if (cache == null) {
            this.source = LicenseSource.NotInit;
            this.cachedKey = null;
            this.cacheTime = -1L;
        } else {
            // The single-character status code of the cache picks the license source; unknown
            // codes fall back to NotInit.
            switch (cache.getStatus()) {
                case 'F':
                    this.source = LicenseSource.LicenseFile;
                    break;
                case 'A':
                    this.source = LicenseSource.ActivationFile;
                    break;
                case 'M':
                    this.source = LicenseSource.Manual;
                    break;
                default:
                    this.source = LicenseSource.NotInit;
                    break;
            }

            this.cachedKey = cache.get();
            this.cacheTime = cache.getExpiration();
        }

        this.cache      = cache;
        this.provider   = provider;
        this.extra      = extra;
        // Constructed licenses start idle; the provider-only constructor flips this to true
        // afterwards.
        this.validating = false;
    }

    public LicenseInfo(BillingConnection provider) {
        this(null, provider, null);
        // A license built from a provider alone is treated as an activation in progress.
        this.validating = true;
    }

    /**
     * Shallow copy: cache and provider are shared with the original.
     */
    public LicenseInfo(LicenseInfo other) {
        this.cache      = other.cache;
        this.source     = other.source;
        this.cachedKey  = other.cachedKey;
        this.cacheTime  = other.cacheTime;
        this.provider   = other.provider;
        this.extra      = other.extra;
        this.status     = other.status;
        this.validating = other.validating;
    }
}
