/*
 * Runs a license check on an AsyncTask worker thread and reports the outcome to a callback on the
 * main thread. doInBackground first loads the last stored result from a PurchaseStore cache. In
 * Auto mode it then reads the license file, the activation file and the license server. In
 * Activation mode it first applies the supplied code, then runs the same steps, and either mode
 * ends by checking the key locally and writing the cache back. Every step shares one
 * LicenseContext and overwrites fields of its holder, source and cache, so the fixed order of
 * file, activation file, web and validation decides which data wins. onPostExecute turns the final
 * holder into a LicenseResult and a BillingResult for the callback.
 */
package app.billing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import app.AppInfo;
import app.expiry.ExpiryChecker;
import app.license.License;
import app.license2.ActivationFile;
import app.license2.LicenseClient;
import app.license2.LicenseException;
import app.license2.LicenseInfo;
import app.license2.LicenseValidator;
import app.license2.MoasLicenseFile;
import app.license2.ServerMessage;
import app.log.Logger;
import com.android.billingclient.api.BillingResult;
import com.milerio.android.TApplication;
import com.milerio.android.bluescanner.full.R;
import java.io.IOException;
import java.util.Locale;

//==================================================================================================
public class MoasLicenseTask extends AsyncTask<Void, Object, MoasLicenseTask.LicenseHolder> {
    //----------------------------------------------------------------------------------------------
    public interface LicenseCallback {
        /**
         * Invoked on the worker thread before any server contact: by applyActivationCode, and by
         * loadActivationFromFile when the holder ends with a non-empty code.
         */
        void applyActivation(ActivationInfo activation);

        /**
         * Invoked on the main thread by onPostExecute, only when the run ended with a license or
         * an activation. billingResult carries response code 0 when a license is present and 6
         * otherwise, with the result's error text as its debug message.
         */
        void onLicenseResult(LicenseResult result, ActivationInfo activation, BillingResult billingResult);
    }

    //----------------------------------------------------------------------------------------------
    public class LicenseData {
        /**
         * Key type passed to the validator's setKeyType; filled from the cache sku, the file's
         * deviceId or the server's systemId.
         */
        String systemId;
        /**
         * A null key means no license: cachedStore then leaves the holder's license empty.
         */
        String licenseKey = null;
        /**
         * Passed to the validator as customId; when it is empty the validator is switched to
         * full-check mode.
         */
        String licensee = null;
        /**
         * Holds a placeholder until validateLicense runs: -1 when a key is present, -2 when a file
         * gave none. Afterwards it holds the validator's result, moved 15 days later when
         * positive.
         */
        Long expirationDate = null;
        /**
         * Settings text from the server response; when set, it replaces the generic valid status
         * message.
         */
        String serverMessage = null;
        /**
         * Set only by validateLicense and handed to LicenseResult as its error text.
         */
        String statusMessage = null;
    }

    //----------------------------------------------------------------------------------------------
    public enum LicenseSource {
        /**
         * Starting value; the file loaders read contents only while the source is still NoData,
         * and validation or updateState raise it to ActivationCache.
         */
        NoData,
        LicenseFile,
        ActivationFile,
        /**
         * ActivationDirect is set by applyActivationCode; for ActivationCache, getSourceCode
         * reports the source stored in the cache instead.
         */
        ActivationDirect, ActivationCache
    }

    /**
     * Progress of one file load. NoFile is only the starting value, because a failed
     * synchronization throws. Synchronized means nothing was read and nothing changes, Parsed
     * means the changed file gave no value, and DataLoaded means its value replaces the holder and
     * cache.
     */
    public enum FileState {
        NoFile,
        Synchronized,
        Parsed,
        DataLoaded
    }

    /**
     * Selects the branch in doInBackground: Auto refreshes from the existing sources, Activation
     * applies settings.code first.
     */
    public enum LicenseMode {
        Auto,
        Activation
    }

    //----------------------------------------------------------------------------------------------
    public class ActivationInfo implements BillingConnection {
        /**
         * Starts as NoConnection; updateState sets it to how far the last server request got.
         */
        public ConnectionState connectionState = ConnectionState.NoConnection;
        /**
         * Sent to the license server; an empty code makes retrieveLicenseFromWeb skip the request.
         */
        public String activationCode = null;

        @Override
        public ConnectionState getConnectionState() {
            return connectionState;
        }

        @Override
        public String getActivationCode() {
            return activationCode;
        }
    }

    //----------------------------------------------------------------------------------------------
    public class LicenseHolder {
        /**
         * Null when no license key is known; onPostExecute then reports no license.
         */
        LicenseData license;
        /**
         * Null when no activation code is known; onPostExecute then substitutes a fresh
         * ActivationInfo in the NoConnection state.
         */
        ActivationInfo activation;
    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    public class LicenseResult implements License {
        /**
         * Numeric source code from getSourceCode, returned by getStatus.
         */
        private int type;//todo convert to enum
        /**
         * License key string, or null when none is available.
         */
        private String data;
        /**
         * -1 when unknown or after set; otherwise the validated expiration from LicenseData.
         */
        private long expiration;
        /**
         * Status text for a license, or the task's error message when there is none; also used as
         * the BillingResult debug message.
         */
        private String error;

        LicenseResult(int type, String data, long expiration, String error) {
            this.type = type;
            this.data = data;
            this.expiration = expiration;
            this.error = error;
        }

        @Override
        public boolean validate(Callback callback) {
            // An empty key turns the result into a failure: a default error is filled in only when
            // none exists, and data and expiration are reset.
            if (TextUtils.isEmpty(data)) {
                if (TextUtils.isEmpty(error)) {
                    error = "No license available";
                }
                data = null;
                expiration = -1;
                log.error("-- %s: Validate failed", LicenseResult.class.getSimpleName());
            }
            // Always reports synchronously through the callback with the current error, and
            // returns true whether or not a key is present.
            callback.onResult(this, error, null);
            return true;
        }

        @Override
        public int getStatus() {
            return type;
        }

        @Override
        public Object get() {
            return data;
        }

        @Override
        public void set(Object input) {
            // The cast throws ClassCastException for any non-String input; expiration is reset
            // because the new data has not been validated.
            data = (String) input;
            expiration = -1;
        }

        @Override
        public long getExpiration() {
            return expiration;
        }

        @Override
        public String toString() {
            String result = String.format(Locale.ROOT, "Type: %d \n", type);
            result += String.format("Data: '%s' \n", data);
            // %tc treats the long as epoch milliseconds, so the -1 placeholder prints as one
            // millisecond before the epoch.
            result += String.format("Expiration: '%tc' \n", getExpiration());
            result += String.format("Error: '%s' \n", error);
            return result;
        }

        @Override
        public void close() {
        }
    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    public class ActivationRequest{
        /**
         * Auto when set by start; Activation routes doInBackground to applyActivationCode with
         * code.
         */
        public LicenseMode mode;
        /**
         * Activation code used in Activation mode; start leaves it null.
         */
        public String code;

        ActivationRequest(LicenseMode mode, String code) {
            this.mode = mode;
            this.code = code;
        }
    }
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    public class LicenseContext {
        /**
         * Records which step produced the current data; stays NoData until a file, a direct code,
         * validation or updateState sets it.
         */
        public LicenseSource source;

        /**
         * Shared holder: every step reads and replaces its fields, and doInBackground returns it.
         */
        public LicenseHolder data;
        /**
         * Persisted copy of the holder; each step mirrors its changes here, and saveCache writes
         * it at the end.
         */
        public PurchaseStore cache;
        /**
         * Message of the LicenseException that ended the background work; reported when no license
         * exists.
         */
        public String errorMessage;

        /**
         * Time of the last accepted server response; loaded from cache.checkTime and compared by
         * isCheckDue.
         */
        public long lastCheck;

        /**
         * A new context is built at the start of each doInBackground, so no state survives between
         * runs except through the cache.
         */
        LicenseContext(Context context) {
            source = LicenseSource.NoData;
            data = new LicenseHolder();
            cache = new PurchaseStore(context);
            errorMessage = null;
        }


        /**
         * Maps a source to the value reported as the LicenseResult status, with NoData mapping to
         * 0. ActivationCache is resolved through the source stored in the cache, so a license
         * first read from a file keeps reporting the file's code.
         */
        int getSourceCode(LicenseSource source) {
            int code = 0;
            switch (source) {
                case ActivationDirect:
                    code = 77;//'M'
                    break;
                case ActivationFile:
                    code = 65;//'A'
                    break;
                case LicenseFile:
                    code = 70;//'F'
                    break;
                case ActivationCache:
                    code = getSourceCode(cache.dataStatus);
                    break;
            }
            return code;

        }

        /**
         * Example: a lastCheck of 0 gives a difference equal to the current epoch time, far above
         * the limit, so a never-checked cache is always due.
         */
        private boolean isCheckDue() {
            long diff = System.currentTimeMillis() - this.lastCheck;

            // one week
            log.debug("LIC: Time Difference: %d --> %d", diff, 604800000L);
            return diff >= 604800000L;
        }
    }

    //----------------------------------------------------------------------------------------------
    private LicenseValidator licenseChecker;

    /**
     * Either file may be null; both are checked before use.
     */
    private MoasLicenseFile licenseFile;
    private ActivationFile activationFile;

    /**
     * Read once from string resources in the constructor.
     */
    private final String serverUrl;
    /**
     * Created on the first server request and reused by later requests of this task.
     */
    private LicenseClient communication;

    private Context context;

    /**
     * Must be set before the task runs: start sets it, and onPostExecute and applyActivationCode
     * call it without a null check.
     */
    public LicenseCallback callback;
    public ActivationRequest settings;
    /**
     * Null until doInBackground creates it.
     */
    public LicenseContext state;

    private static Logger log = BillingEnvironment.log;

    /**
     * Built once at class load, in the form dev{release,model}, and sent with each server request.
     */
    private static final String deviceInfo =
            "dev{" +
                    Build.VERSION.RELEASE +
                    "," +
                    Build.MODEL +
                    "}";

    private static final String appInfo;

    static {
        // Runs when the class is first loaded, so AppInfo must already be usable at that point.
        AppInfo appv = AppInfo.getInstance();
        appInfo = "appl{" +
                appv.versionName +
                "," +
                appv.versionCode +
                ",0,2" +
                "}";
    }

    //----------------------------------------------------------------------------------------------
    public MoasLicenseTask(Context context, MoasLicenseFile licenseFile, ActivationFile activationFile) {

        // The task keeps the application context rather than the given one, so it holds no
        // reference to a shorter-lived context. The cast below requires this application context
        // to be a TApplication.
        this.context = context.getApplicationContext();
        this.licenseFile = licenseFile;
        this.activationFile = activationFile;
        this.communication = null;
        this.licenseChecker = new LicenseValidator((TApplication) this.context, log);
        this.settings = null;
        this.state = null;
        this.callback = null;
        this.serverUrl = this.context.getString(R.string.commons_MOAS_server_url);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Starts the license check in the background; the result goes to the callback.
     */
    public void start(LicenseCallback callback) {
        // Mode is always Auto from here. An AsyncTask can be executed only once, so each check
        // needs a new task.
        this.callback = callback;
        this.settings = new ActivationRequest(LicenseMode.Auto, null);
        execute();
    }

    //----------------------------------------------------------------------------------------------
    // keeps license keys and activation codes out of the log
    private static String mask(String secret) {
        // Any non-null value, even an empty one, becomes the same fixed mask, while null stays
        // null so logs still show whether a value was present.
        return (secret == null) ? null : "****";
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public LicenseHolder doInBackground(Void... voids) {
        // Fresh context for this run; before this line, state is null.
        this.state = new LicenseContext(context);

        //load cached license data
        this.state.cache.read();
        // Seeds the holder from the cache so that later steps start from the last stored result.
        this.state.data = cachedStore(this.state.cache);

        this.state.lastCheck = this.state.cache.checkTime;
        // A LicenseException from any step stops the rest of the sequence; a rejected server
        // request, for example, skips validateLicense.
        try {
            switch (settings.mode) {
                case Auto:
                    refreshLicense();
                    break;
                case Activation:
                    applyActivationCode(settings.code);
                    break;
            }
        } catch (LicenseException e) {
            // Only the message is kept; the holder still has whatever the earlier steps left in
            // it.
            state.errorMessage = e.getMessage();
        } finally {
            // Runs on success and failure alike, so changes made before an exception are still
            // persisted.
            saveCache();
        }
        return state.data;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onPostExecute(LicenseHolder holder) {
        // When neither part is present, the callback is not called at all.
        if (holder.license != null || holder.activation != null) {
            LicenseData license = holder.license;
            int type = this.state.getSourceCode(this.state.source);
            LicenseResult result;
            int responseCode;
            // With only an activation, the result carries no key, expiration -1, the captured
            // error message and response code 6. With a license, it carries the key, expiration
            // and status message with code 0.
            if (license == null) {
                result = new LicenseResult(type, null, -1L, this.state.errorMessage);
                responseCode = 6;
            } else {
                // expirationDate is unboxed here, so it must be non-null whenever a license is
                // present.
                result = new LicenseResult(type, license.licenseKey, license.expirationDate, license.statusMessage);
                responseCode = 0;
            }
            ActivationInfo activation = (holder.activation == null) ? new ActivationInfo() : holder.activation;
            BillingResult billingResult = BillingResult.newBuilder().setResponseCode(responseCode)
                    .setDebugMessage(result.error).build();
            callback.onLicenseResult(result, activation, billingResult);
        }
    }

    //----------------------------------------------------------------------------------------------
    private LicenseHolder cachedStore(PurchaseStore purchaseStore) {
        // Reads the cache held in state, the same object doInBackground passes in. It maps the
        // purchase fields onto LicenseData: token to key, payload to licensee, sku to systemId,
        // purchase time to expiration.
        LicenseData data = new LicenseData();
        data.licenseKey = this.state.cache.purchaseToken;
        data.licensee = this.state.cache.developerPayload;
        data.systemId = this.state.cache.sku;
        data.expirationDate = this.state.cache.purchaseTime;

        ActivationInfo activation = new ActivationInfo();
        // The cache's lastError field carries the stored activation code; the activation steps in
        // this class write codes there.
        activation.activationCode = this.state.cache.lastError;

        LicenseHolder holder = new LicenseHolder();
        // Each part is added only when its key value is present, so an empty cache yields a holder
        // with both parts null.
        if (data.licenseKey != null) {
            holder.license = data;
        }
        if (activation.activationCode != null) {
            holder.activation = activation;
        }
        return holder;
    }

    //----------------------------------------------------------------------------------------------
    private void loadLicenseFromFile(MoasLicenseFile licenseFile)
            throws LicenseException {
        LicenseData data = null;
        FileState state = FileState.NoFile;

        log.debug("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license file found.");
        try {
            // Synchronization comes first; an IOException aborts the whole run through a
            // LicenseException that names the file path.
            licenseFile.synchronizeFile();
            state = FileState.Synchronized;
            log.debug("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license synchronized.");
        } catch (IOException e) {
            throw new LicenseException(String.format("Cannot copy license file %s", licenseFile.path));
        }
        // Contents are read only when no earlier step set a source and the file reports a change.
        // Otherwise the pending flag is cleared, and the holder and cache keep their values.
        if ((this.state.source == LicenseSource.NoData) && licenseFile.needsSync()) {
            data = new LicenseData();

            log.debug("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license file change.");

            data.licenseKey = licenseFile.loadLicense();
            data.systemId = licenseFile.deviceId;
            data.licensee = licenseFile.licensee;

            log.debug("LIC: IabMoasLicenseTask.loadLicenseFromFile: license key ='%s'", mask(data.licenseKey));
            if (data.licenseKey == null) {
                log.debug("LIC: IabMoasLicenseTask.loadLicenseFromFile: Error='%s'", licenseFile.lastText);
                log.debug("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license file not loaded");

                state = FileState.Parsed;
            } else {
                log.debug("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license key loaded from file");

                state = FileState.DataLoaded;
            }
        } else {
            licenseFile.pendingSync = false;
        }


        LicenseHolder holder = this.state.data;
        PurchaseStore cache = this.state.cache;
        LicenseSource source = LicenseSource.LicenseFile;

        // Example: a key read from the file gets -1, and a file without a key gets -2;
        // validateLicense later replaces the value.
        if (data != null) {
            //TODO: which date to save??
            long date = (data.licenseKey != null) ?
                    -1 :
                    -2
            ;
            data.expirationDate = date;
        }

        // Synchronized and NoFile match no case, so nothing changes.
        switch (state) {
            case Parsed:
                holder.license = null;
                holder.activation = null;
                this.state.source = source;

                // Parsed: a changed file without a key clears both the holder and the cache, so
                // any old license is dropped.
                cache.setPurchaseData(null, null, null, null);
                cache.lastError = null;
                cache.dataStatus = this.state.source;
                break;
            case DataLoaded:
                if (data == null) {
                    throw new LicenseException("Internal Error: license data may not be null, when data has been loaded.");
                }
                holder.license = data;
                holder.activation = null;
                this.state.source = source;

                // DataLoaded: the file's key replaces any cached license and activation, and the
                // cache records LicenseFile as its source.
                cache.setPurchaseData(data.systemId, data.licenseKey, data.licensee, data.expirationDate);
                cache.lastError = null;
                cache.dataStatus = this.state.source;
                break;
        }
    }

    //----------------------------------------------------------------------------------------------
    private void applyActivationCode(String code)
            throws LicenseException {
        log.debug("LIC: IabMoasLicenseTask.applyActivationCodeDirect: - new activation code '%s'.", mask(code));

        ActivationInfo activation = new ActivationInfo();
        activation.activationCode = code;

        LicenseHolder holder = this.state.data;
        PurchaseStore cache = this.state.cache;
        // Setting the source before the file loads means those loads only synchronize the files
        // and clear their pending flags. They read no contents, so this code is kept.
        this.state.source = LicenseSource.ActivationDirect;

        holder.license = null;
        holder.activation = activation;


        // The cache drops any stored license and keeps the new code, so the code stays saved even
        // if the later request fails.
        cache.setPurchaseData(null, null, null, null);
        cache.lastError = activation.activationCode;
        cache.dataStatus = this.state.source;
        // The callback sees the code on the worker thread before any server contact.
        callback.applyActivation(activation);

        if (this.licenseFile != null && this.licenseFile.hasAnyFile()) {
            loadLicenseFromFile(this.licenseFile);
        }
        if (this.activationFile != null && this.activationFile.hasAnyFile()) {
            loadActivationFromFile(this.activationFile);
        }
        // From here the sequence matches refreshLicense: request a key for the code, then validate
        // it.
        this.retrieveLicenseFromWeb();
        this.validateLicense();
    }

    //----------------------------------------------------------------------------------------------
    private void loadActivationFromFile(ActivationFile activationFile)
            throws LicenseException {
        ActivationInfo activation = null;
        FileState state = FileState.NoFile;

        log.debug("LIC: IabMoasLicenseTask.loadActivationFromFile: - activation file found.");

        try {
            activationFile.synchronizeFile();
            state = FileState.Synchronized;
            log.debug("LIC: IabMoasLicenseTask.loadActivationFromFile: - activation file synchronized.");
        } catch (IOException e) {
            throw new LicenseException(String.format("Cannot copy activation file %s", activationFile.path));
        }

        // Runs only while no source is set, so a license file that already supplied or cleared
        // data blocks reading the activation file.
        if ((this.state.source == LicenseSource.NoData) && activationFile.needsSync()) {
            activation = new ActivationInfo();

            log.debug("LIC: IabMoasLicenseTask.loadActivationFromFile: - activation file changed.");

            activation.activationCode = activationFile.loadActivation();

            log.debug("LIC: IabMoasLicenseTask.loadActivationFromFile: activation code ='%s'", mask(activation.activationCode));
            if (activation.activationCode == null) {
                log.debug("LIC: IabMoasLicenseTask.loadActivationFromFile: Error='%s'", activationFile.lastText);
                log.debug("LIC: IabMoasLicenseTask.loadActivationFromFile: - activation file not loaded");

                state = FileState.Parsed;
            } else {
                log.debug("LIC: IabMoasLicenseTask.loadActivationFromFile: - activation code loaded from file");

                state = FileState.DataLoaded;
            }
        } else {
            activationFile.pendingSync = false;
        }


        LicenseHolder holder = this.state.data;
        PurchaseStore cache = this.state.cache;
        LicenseSource source = LicenseSource.ActivationFile;

        switch (state) {
            case Parsed:
                holder.license = null;
                holder.activation = null;
                this.state.source = source;

                cache.setPurchaseData(null, null, null, null);
                // Parsed: a changed activation file without a code clears both the holder and the
                // cache.
                cache.lastError = null;
                cache.dataStatus = this.state.source;
                break;
            case DataLoaded:
                // DataLoaded: the file's code replaces any license, and the cache keeps the code
                // in lastError with ActivationFile as its source.
                holder.license = null;
                holder.activation = activation;
                this.state.source = source;

                cache.setPurchaseData(null, null, null, null);
                cache.lastError = activation.activationCode;
                cache.dataStatus = this.state.source;
                break;
        }
        // Tests the holder rather than the local value, so a cached activation code is also passed
        // to the callback when the file was unchanged.
        if ((holder.activation != null) && !TextUtils.isEmpty(holder.activation.activationCode)) {
            callback.applyActivation(holder.activation);
        }
    }

    //----------------------------------------------------------------------------------------------
    private void refreshLicense()
            throws LicenseException {
        // The license file goes first; if it sets the source, the activation file is only
        // synchronized.
        if (this.licenseFile != null && this.licenseFile.hasAnyFile()) {
            this.loadLicenseFromFile(this.licenseFile);
        }
        if (this.activationFile != null && this.activationFile.hasAnyFile()) {
            this.loadActivationFromFile(this.activationFile);
        }

        // The web request comes next, then local validation of whatever key the holder ends with.
        this.retrieveLicenseFromWeb();
        this.validateLicense();
    }

    //----------------------------------------------------------------------------------------------
    private void retrieveLicenseFromWeb()
            throws LicenseException {

        // Records how far the request got; the finally block passes it to updateState even when
        // this method returns early or throws.
        BillingConnection.ConnectionState state = BillingConnection.ConnectionState.NoConnection;
        LicenseData license = null;

        String activationCode = null;
        ActivationInfo activation = this.state.data.activation;
        if (activation != null) {
            activationCode = activation.activationCode;
        }

        TApplication application = (TApplication) this.context;
        // Checked before the try, so a missing permission throws without updateState running.
        if (!application.hasInternetPermission()) {
            throw new LicenseException("Internal Error: No internet permissions!");
        }

        try {
            LicenseData prevLicense = this.state.data.license;
            // && binds tighter than ||, so the request is skipped when the code is empty, or when
            // all of these hold: a previous expiry exists, ExpiryChecker accepts it, neither it
            // nor the value 30 days earlier is EXPIRED, and no check is due.
            Long prevExpiry = (prevLicense != null) ? prevLicense.expirationDate : null;

            // 2592000000 ms = 30 days
            if ((prevExpiry != null) &&
                    ExpiryChecker.isExpirationUsable(prevExpiry) &&
                    (ExpiryChecker.getLicenseState(prevExpiry) != ExpiryChecker.ExpiryStatus.EXPIRED) &&
                    (ExpiryChecker.getLicenseState(prevExpiry - 2592000000L) != ExpiryChecker.ExpiryStatus.EXPIRED) &&
                    !this.state.isCheckDue()
                    ||
                    //no activation code available
                    TextUtils.isEmpty(activationCode)) {
                return;
            }

            // A request is made from here on; license collects the response fields.
            license = new LicenseData();


            if (this.communication == null) {
                this.communication = new LicenseClient(application);
            }
            // - connection to MOAS server


            state = BillingConnection.ConnectionState.RequestSent;

            // The request combines the activation code with fixed contact fields and the static
            // device and app descriptions.
            app.license2.ActivationRequest.RequestUrl request = this.communication.signer.buildRequest(
                    activationCode,
                    "noreply@vendor.example",
                    "No company",
                    MoasLicenseTask.deviceInfo,
                    MoasLicenseTask.appInfo,
                    "0000");

            log.debug("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb.run: - m_communication.execute");
            // Blocking network call, which runs here because doInBackground is on a worker thread.
            LicenseClient.Response response = this.communication.fetch(this.serverUrl, request);
            state = BillingConnection.ConnectionState.ResponseReceived;

            log.debug("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb.run: - received");
            // A rejection ends the run with a LicenseException carrying the server's description;
            // updateState still records ResponseReceived.
            if (response instanceof LicenseClient.RejectedResponse) {
                log.debug("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb.run: - rejected by server");
                ServerMessage message = (ServerMessage) response;

                throw new LicenseException("Request rejected by server", message.description);
            }

            //there's a valid response from server
            LicenseInfo licenseinfo = (LicenseInfo) response;
            // Any response that is not rejected is cast to LicenseInfo; any other type would throw
            // ClassCastException.
            license.systemId = licenseinfo.systemId;
            license.licenseKey = licenseinfo.key;
            // The server's settings text is kept and later becomes the status message of a valid
            // key.
            license.serverMessage = licenseinfo.settings;
            state = BillingConnection.ConnectionState.ResponseValid;

            if (license.licenseKey != null) {
                log.debug("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb: - license key loaded from web'");
            } else {
                log.debug("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb: - license key NOT loaded from web");
            }
        } finally {
            // After an early return the license is null, so only the activation state is updated.
            this.updateState(state, license);
        }
    }

    //----------------------------------------------------------------------------------------------
    private void validateLicense() {
        LicenseData license = this.state.data.license;
        if (license != null) {
            // Configures the validator for this license before the check: key type from systemId,
            // custom id from licensee.
            this.licenseChecker.setKeyType(license.systemId);
            // The assignment stores licensee as customId, and fullCheck becomes true exactly when
            // that licensee is null or empty.
            this.licenseChecker.fullCheck = TextUtils.isEmpty(this.licenseChecker.customId = license.licensee);

            //check the expiration date of key
            license.expirationDate = licenseChecker.validate(license.licenseKey);
            // Example: a result of 1000 becomes 1296001000, while zero and negative values stay
            // unchanged.
            if (license.expirationDate > 0) {
                // 1296000000 ms = 15 days
                license.expirationDate += 1296000000L;
            }
            log.debug("LIC: MOASLicense.validate: systemId='%s'", license.systemId);
            log.debug("LIC: MOASLicense.validate: licenseKey='%s'", mask(license.licenseKey));
            log.debug("LIC: MOASLicense.validate: expirationDate='%tc'", license.expirationDate);

            // Zero counts as valid here, since only negative values are rejected.
            if (license.expirationDate < 0) {
                license.statusMessage = "Invalid MOAS license key";
            } else if (license.serverMessage != null) {
                license.statusMessage = license.serverMessage;
            } else {
                license.statusMessage = "Valid MOAS license key";
            }

            PurchaseStore cache = this.state.cache;
            // Only a non-empty key is written back, with the validated expiration that
            // retrieveLicenseFromWeb tests on the next run.
            if (!TextUtils.isEmpty(license.licenseKey)) {
                cache.setPurchaseData(
                        license.systemId,
                        license.licenseKey,
                        license.licensee,
                        license.expirationDate
                );
                // A license that came from the cache alone is marked ActivationCache, so
                // getSourceCode resolves it through the cache's stored source.
                if (this.state.source == LicenseSource.NoData) {
                    this.state.source = LicenseSource.ActivationCache;
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private void saveCache() {
        // Every run, even one that threw, marks the cache connected, stamps nextCheckTime with the
        // current time and persists all fields changed during the run.
        PurchaseStore cache = this.state.cache;

        cache.connected = true;
        cache.nextCheckTime = System.currentTimeMillis();
        cache.write();
    }

    //------------------------------------------------
    private void updateState(BillingConnection.ConnectionState connectionState, LicenseData license) {
        //check if licence is accessible
        LicenseHolder holder = this.state.data;
        // Merges a server request's outcome into the holder and cache. A non-empty key replaces
        // the license, and any existing activation code has its connection state updated.
        PurchaseStore cache = this.state.cache;

        // Only a non-empty key counts, so a rejected or skipped request leaves the stored license
        // as it was.
        if (license != null && !TextUtils.isEmpty(license.licenseKey)) {
            //TODO: which date to save??
            long date = license.licenseKey == null ?
                    -2 :
                    -1
            ;
            // The key is non-empty here, so the date is always -1, a placeholder that
            // validateLicense then overwrites.
            license.expirationDate = date;
            // Stamps the server check time, which reaches the next run through the cache's
            // checkTime and feeds isCheckDue.
            this.state.lastCheck = System.currentTimeMillis();

            holder.license = license;

            cache.setPurchaseData(
                    license.systemId,
                    license.licenseKey,
                    license.licensee,
                    license.expirationDate
            );
            cache.checkTime = this.state.lastCheck;
        }

        ActivationInfo activation = holder.activation;
        // Example: after an early return with a cached code, connectionState becomes NoConnection
        // and a NoData source becomes ActivationCache.
        if ((activation != null) && !TextUtils.isEmpty(activation.activationCode)) {
            holder.activation.connectionState = connectionState;
            if (this.state.source == LicenseSource.NoData) {
                this.state.source = LicenseSource.ActivationCache;
            }
        }
    }
}
