/*
 * Holds one license key and its validation state, and turns the key into an expiration value
 * through a LicenseValidator that is created on first use. A key arrives by set, by fetchLicense
 * from a license server through a LicenseClient created on first use, or by loadLicenseKeyFromFile
 * from a MoasLicenseFile. Each of these paths ends in set, which marks the key as not yet
 * validated. validate then caches a positive expiration, so later calls skip the validator until
 * set is called again. close releases the HTTP client, and a later fetchLicense creates a new one.
 */
package app.license2;

import app.log.Logger;
import com.milerio.android.TApplication;

public class MoasLicense implements StringLicense
{
    /**
     * Encodes state: -2 after construction, after set with a null key, or after a validation
     * error; -1 for a key that is set but not validated; -3 when validate found no key; otherwise
     * the validator's result. validate treats any value above 0 as cached.
     */
    public long expiration;
    public String description, licenseKey, productCode, productVersion;
    public LicenseClient licenseClient;
    public LicenseValidator validator;
    /**
     * Set to 77 on construction and at each fetchLicense, and to 70 when loading from a file; only
     * getStatus reads it here.
     */
    public int status;
    public TApplication application;
    public Logger logger;

    public MoasLicense(final TApplication application, final Logger logger)
    {
        if (logger != null)
        {
            logger.debug("LIC: MOASLicense");
        }

        this.application = application;
        this.logger = logger;
        this.expiration = -2L;
        this.description = null;
        this.licenseKey = null;

        this.productCode = null;
        this.productVersion = null;

        this.licenseClient = null;
        this.validator = null;

        this.status = 77;
    }

    @Override
    public void set(final String licenseKey)
    {
        this.licenseKey = licenseKey;
        this.expiration = this.licenseKey == null ? -2L : -1L;

        // log (the key itself is kept out of the log)
        log("LIC: MOASLicense.set: licenseKey='%s'", licenseKey == null ? null : "****");
        log("LIC: MOASLicense.set: expirationDate='%d'", this.expiration);
    }

    @Override
    public int getStatus()
    {
        return this.status;
    }

    @Override
    public long getExpiration()
    {
        return this.expiration;
    }

    public String getProductCode()
    {
        return this.productCode;
    }

    /**
     * @return Returns the current license value
     */
    @Override
    public String get()
    {
        return this.licenseKey;
    }

    @Override
    public String toString()
    {
        return "MOAS{" + this.expiration + this.licenseKey + "}";
    }

    /**
     * Validates the license key set previously and reports the result through the callback.
     *
     * @return false if no license key is set, true otherwise.
     */
    @Override
    public boolean validate(final Callback callback)
    {
        // Only a positive expiration counts as cached; 0, and the -1 left by set, go on to full
        // validation. A key that was checked once therefore returns here without calling the
        // validator until set changes expiration again.
        if (this.expiration > 0)
        {
            callback.onResult(this, "Cached license", null);
            return true;
        }

        if (this.licenseKey == null)
        {
            this.expiration = -3L;

            log("LIC: MOASLicense.validate: licenseKey='null'");
            log("LIC: MOASLicense.validate: expirationDate='%d'", this.expiration);

            callback.onResult(this, "No license key", null);
            return false;
        }

        try
        {
            // fullCheck is recomputed on every call from productVersion, with null or empty giving
            // true. This replaces the flag that loadLicenseKeyFromFile passed from
            // licenseFile.licenseValid.
            this.initValidator(this.productCode, this.productVersion,
                productVersion == null || productVersion.length() == 0
            );

            this.expiration = this.validator.validate(this.licenseKey);

            log("LIC: MOASLicense.validate: licenseKey='%s'", "****");
            log("LIC: MOASLicense.validate: expirationDate='%d'", this.expiration);

            String sMsg;

            // A negative validator result is reported as invalid; 0 and above use description,
            // which fetchLicense fills from the server response, or else the generic text.
            if (this.expiration < 0)
            {
                // invalid
                sMsg = "Invalid MOAS license key";
            }
            else if (this.description != null)
            {
                sMsg = description;
            }
            else
            {
                sMsg = "Valid MOAS license key";
            }

            callback.onResult(this, sMsg, null);
        }
        catch (final Throwable t)
        {
            // Any failure resets expiration to -2 and still returns true, so callers must inspect
            // expiration or the callback's cause rather than the return value.
            this.expiration = -2L;

            log("LIC: MOASLicense.validate(Throwable): expirationDate='%d'", this.expiration);

            callback.onResult(this, "Error while validating the license key", t);
        }

        return true;
    }

    /**
     * The productCode and productVersion arguments go only into the signed request. Instead,
     * productCode is taken from info.licensee in the server response, and productVersion stays
     * unchanged. A LicenseException from creating the client, from fetching, or from a rejection
     * propagates to the caller.
     */
    public String fetchLicense(final String server, final String licensee, final String password,
        final String productCode, final String productVersion, final String licensedCode, final String urlParams)
        throws LicenseException
    {
        this.status = 77;

        if (licenseClient == null)
        {
            licenseClient = new LicenseClient(this.application);
        }

        // Sign request by client
        final ActivationRequest.RequestUrl uri = licenseClient.signer.buildRequest(licensee, password, productCode, productVersion, licensedCode, urlParams);

        // Reply
        final LicenseClient.Response response = licenseClient.fetch(server, uri);

        // Rejected responses are read as ServerMessage for their description, which becomes the
        // exception's detail; any other response is read as LicenseInfo.
        if (response instanceof LicenseClient.RejectedResponse)
        {
            throw new LicenseException("Request rejected by server", ((ServerMessage) response).description);
        }
        else
        {
            final LicenseInfo info = (LicenseInfo) response;

            this.description = info.settings;
            this.productCode = info.licensee;
            set(info.key);
        }

        return this.licenseKey;
    }

    /**
     * Continues even when the file yields no key: set(null) then leaves expiration at -2, and the
     * validator is still configured from deviceId and licensee.
     */
    public String loadLicenseKeyFromFile(final MoasLicenseFile licenseFile)
    {
        // initialize license system
        this.status = 70;

        // read license
        final String sLicense = licenseFile.loadLicense();

        // check results (the key itself is kept out of the log)
        log("LIC: MOASLicense.loadLicenseKeyFromFile: license key ='%s'", sLicense == null ? null : "****");

        if (sLicense == null)
        {
            // error occurred
            log("LIC: MOASLicense.loadLicenseKeyFromFile: Error='%s'", licenseFile.lastText);
        }

        // instantiate license validator
        this.productCode = licenseFile.deviceId;
        this.productVersion = licenseFile.licensee;

        this.initValidator(this.productCode, this.productVersion, licenseFile.licenseValid);

        // store license key
        this.set(sLicense);

        // return license key
        return this.licenseKey;
    }

    /**
     * Creates the validator once and reuses it. Each call overwrites key type, customId and
     * fullCheck, so the settings from the last call apply.
     */
    public final void initValidator(final String pKeyType, final String customID, final boolean bFullCheck)
    {
        if (this.validator == null)
        {
            this.validator = new LicenseValidator(application, this.logger);
        }

        this.validator.setKeyType(pKeyType);
        this.validator.customId = customID;
        this.validator.fullCheck = bFullCheck;
    }

    /**
     * Shuts down the HTTP client's connection manager and drops the client, so a later
     * fetchLicense builds a new LicenseClient; the validator is kept.
     */
    @Override
    public void close()
    {
        if (this.licenseClient != null)
        {
            if (this.licenseClient.httpClient != null)
            {
                this.licenseClient.httpClient.close();
                this.licenseClient.httpClient.client.getConnectionManager().shutdown();
                this.licenseClient.httpClient.client = null;

                this.licenseClient.httpClient = null;
            }

            this.licenseClient = null;
        }
    }

    // debug output, only written when a logger is set
    private void log(final String message)
    {
        if (this.logger != null)
        {
            this.logger.debug(message);
        }
    }

    private void log(final String format, final Object... args)
    {
        if (this.logger != null)
        {
            this.logger.debug(format, args);
        }
    }
}
