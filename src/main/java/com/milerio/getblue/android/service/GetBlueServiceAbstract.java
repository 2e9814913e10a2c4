/*
 * Forwards each call of the service interface to a ServiceDelegate that the subclass builds in
 * createDelegate. onCreate first builds a license through checkLicense, then creates the delegate
 * with it and starts license validation against that delegate; onDestroy destroys the delegate and
 * drops it, so interface calls work only between these two callbacks. The synchronous flag set by
 * the subclass decides whether writeData calls the delegate directly or runs a WriteDataTask.
 * Overridable hooks supply the config name, license key, product id, package and an internal
 * license, all null by default except the package name.
 */
package com.milerio.getblue.android.service;

import android.app.Service;
import android.content.Intent;

import com.milerio.commons.logger.Logger;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.getblue.ItemInfo;
import com.milerio.license.InvalidLicense;
import com.milerio.license.Licensable;
import com.milerio.license.certificate.CertificateLicense;

/**
 * Base class of the GetBlue services; forwards the service calls to a delegate.
 *
 */
public abstract class GetBlueServiceAbstract extends Service implements GetBlueServiceInterface {

    /**
     * The logger of the service.
     */
    static final Logger LOG = LoggerFactory.getLogger("GetBlue Service");
    /**
     * Set in onCreate and nulled in onDestroy.
     */
    ServiceDelegate delegate;

    /**
     * Fixed by the subclass constructor; read only by writeData.
     */
    private boolean synchronous;

    public GetBlueServiceAbstract(boolean synchronous) {
        this.synchronous = synchronous;
    }

    /**
     * Returns the configuration name passed to the delegate.
     *
     * @return the configuration name or null
     */
    protected String getConfigName() {

        // Null unless a subclass overrides it; the value is passed to the delegate as it is built.
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        LOG.debug("onRebind");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LOG.debug("onUnbind");
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        LOG.debug("--> GetBlueServiceAbstract.onCreate()");
        super.onCreate();
        LOG.debug("onCreate");

        // The license is built first because the delegate is created with it; validation starts
        // only after the delegate exists, since the delegate is passed to it.
        Licensable licensable = this.checkLicense();

        this.delegate = createDelegate(licensable);

        licensable.startValidation(this.delegate);

        LOG.debug("Started license validation by " + licensable);

        LOG.debug("<-- GetBlueServiceAbstract.onCreate()");
    }

    @Override
    public void onDestroy() {
        LOG.debug("--> GetBlueServiceAbstract.onDestroy()");

        super.onDestroy();
        LOG.debug("onDestroy");
        // The delegate is destroyed and then dropped, so interface calls after this fail.
        this.delegate.destroy();
        this.delegate = null;

        LOG.debug("<-- GetBlueServiceAbstract.onDestroy()");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        LOG.debug("--> GetBlueServiceAbstract.onStart()");
        LOG.debug("onStart (old method) #" + startId);
        LOG.debug("<-- GetBlueServiceAbstract.onStart()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOG.debug("--> GetBlueServiceAbstract.onStartCommand()");
        LOG.debug("onStart (new method) #" + startId);
        LOG.debug("<-- GetBlueServiceAbstract.onStartCommand()");
        // START_STICKY asks the system to recreate the service if it is killed; no other start
        // work is done.
        return START_STICKY;
    }

    /**
     * @return the license key or null
     */
    protected String getLicenseKey() {
        return null;
    }

    /**
     * @return the product id or null
     */
    protected String getProductId() {
        return null;
    }

    /**
     * @return the application package used in the certificate name
     */
    protected String getAppPackage() {

        // Used as the common name in the certificate subject built by checkLicense.
        return getPackageName();
    }

    /**
     * Create an internal license. May be overwritten to provide another license.
     *
     * @return the internal license or null
     */
    protected Licensable createInternalLicense() {
        return null;
    }

    /**
     * Validates a stored certificate as license for GetBlue SDK.
     *
     * @return the license to use
     */
    private Licensable checkLicense() {
        // Builds a certificate license for the product id and package, loading the license key if
        // one is given; a missing certificate or any Throwable gives InvalidLicense(83). With a
        // certificate present, the expired listener is attached, and while it has not expired a
        // non-null internal license replaces it.
        Licensable licensable;

        try {
            // The subject name combines the app package with fixed organisation and location
            // fields.
            CertificateLicense getBlueLicensable = new CertificateLicense(this.getProductId(), "CN=" + this.getAppPackage()
                    + ",OU=Android,O=Sample Vendor Ltd,L=Sampletown,ST=Samplestate,C=at");

            licensable = getBlueLicensable;

            String licenseKey = this.getLicenseKey();

            if (licenseKey != null) {
                // load the license key to the Licensable
                getBlueLicensable.loadLicenseKey(licenseKey);
            }

            if (getBlueLicensable.getCertificate() == null) {
                LOG.error("Missing GetBlue SDK certificate");

                licensable = new InvalidLicense(83);
            } else {
                // Set the expired listener
                getBlueLicensable.setExpiredListener(new LicenseExpiredListener(this));

                /*
                 * If we still have time, load the internal license
                 */
                if (getBlueLicensable.getExpirationTime() > System.currentTimeMillis()) {
                    LOG.debug("Create internal license");

                    Licensable internal = this.createInternalLicense();

                    if (internal != null) {
                        licensable = internal;
                    }
                }
            }
        } catch (Throwable t) {
            // Catches any Throwable, including one thrown by an overridden hook, and falls back to
            // the invalid license.
            LOG.error("Exception in checking the SDK license");

            licensable = new InvalidLicense(83);
        }

        return licensable;
    }

    @Override
    public final long sendRequest(Datasource to, RequestListener listener) {
        return this.delegate.sendRequest(to, listener);
    }

    @Override
    public final boolean removeItem(long id) {
        return this.delegate.removeItem(id);
    }

    @Override
    public final boolean writeData(long id, byte[] data, int offset, int length) {
        boolean result;

        // When not synchronous a WriteDataTask is started and true is returned at once, so the
        // result does not show the delegate's outcome; when synchronous the delegate's own result
        // is returned.
        if (!this.synchronous) {
            new WriteDataTask(this, id, data, offset, length).execute();

            result = true;
        } else {
            result = this.delegate.writeData(id, data, offset, length);
        }

        return result;
    }

    @Override
    public final boolean setFlag(long id, boolean enabled) {
        return this.delegate.setFlag(id, enabled);
    }

    @Override
    public final boolean setListener(long id, RequestListener listener) {
        return this.delegate.setListener(id, listener);
    }

    @Override
    public final Datasource[] listItems() {
        return this.delegate.listItems();
    }

    @Override
    public final String[] getNames(long id) {
        return this.delegate.getNames(id);
    }

    @Override
    public final boolean hasSession(String name) {
        return this.delegate.hasSession();
    }

    @Override
    public final void removeListener(StatusListener listener) {
        // do nothing
    }

    @Override
    public final ItemInfo getItem(long id) {
        return this.delegate.getItem(id);
    }

    public final long getSize(long id) {
        return this.delegate.getSize(id);
    }

    @Override
    public final void sendStatus(StatusListener listener) {
        // The listener is called on the calling thread with the delegate's current status and a
        // null second argument.
        listener.onStatus(this.delegate.getStatus(), null);

    }

    @Override
    public final void setName(String name) {
        this.delegate.setName(name);
    }

    /**
     * Called once per onCreate, after the license has been built, and given that license.
     */
    protected abstract ServiceDelegate createDelegate(Licensable licensable);

}
