package com.milerio.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.billingclient.api.BillingResult;
import c.d.a.ApplicationSetup;
import c.d.a.LicenseTypes;
import c.d.a.LicenseTypesFactory;
import app.expiry.ExpiryChecker;
import app.expiry.ScanService;
import app.permission.PermissionEntry;
import app.permission.PermissionUtils;
import app.preferences.InvalidPreferenceException;
import app.preferences.PreferencesAdmin;
import app.preferences.ResourcePreferences;
import app.common.AppUtils;
import app.support.DesCipher;
import app.billing.BillingEnvironment;
import data.model.RecordInfo;
import app.log.LogManager;
import app.log.Logger;
import app.license2.LicenseValidator;

import com.milerio.android.activity.ManualLicense;
import com.milerio.android.activity.WelcomeActivity;
import com.milerio.android.bluescanner.full.R;
import com.milerio.android.vending.billing.activity.IabListActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Application class that wires up logging, preferences, licensing and billing at startup.
 * Subclasses customise it through the create and define template methods.
 */
public class TApplication extends Application implements RecordInfo {

    static {
        String[] testProductIds = {"android.test.purchased", "android.test.refunded", "android.test.canceled",
                "android.test.item_unavailable"};
    }
    
    /* Log */
    public static Logger logger = LogManager.getLogger("ACME");
    
    /* Variabili properties */
    public static Boolean debuggable = null;
    public int versionCode;
    public String versionName = null;
    public LicenseTypes appInfo = null;
    public ExpiryChecker licenseValidator = null;
    public ResourcePreferences preferences = null;
    public BillingEnvironment licenseService;
    
    /**
     * Get the list of supported languages.
     * 
     * @deprecated
     */
    @Deprecated 
    public String getSupportedLanguages() {
        return "de,en,es,it,zh-rCN,";
    }
    
    /**
     * Get the current language code (for Chinese including the country).
     */
    static public String getLanguageCode() {
        // Gets the current language id 
        Locale locale = Locale.getDefault();
        // The language code alone, e.g. "de", without region.
        String lang = locale.getLanguage();
        
        // For Chinese we need also the country
        if (Locale.SIMPLIFIED_CHINESE.getLanguage().equals(lang)) {
            lang = lang + "-r" + locale.getCountry();
        }
        return lang;
    }
    
    /**
     * Return the complete path to html used (not all language are supported).
     * 
     * @param supportedLanguages The supported languages; "en" is used for any other language.
     * @deprecated
     */
    @Deprecated
    public static String getHtmlBasePath(String supportedLanguages) {
        StringBuilder result = new StringBuilder("file:///android_asset/"); 
        String language = getLanguageCode();
        // This is a substring test on the comma-separated list, not an exact match on one entry.
        if ( !supportedLanguages.contains(language) ) {
            language = "en";
        }
        return result.append("html-").append(language).append("/").toString();
    }
    
    /**
     * Log a message.
     * 
     * @param message Message to log
     */
    static public void logMessage(String message) {
        logger.info(message);
    }
    
    /**
     * Log an error.
     * 
     * @param message Error message
     */
    static public void logError(String message) {
        logger.error(message);
    }
    
    /**
     * Log an exception.
     * 
     * @param msg A context message or exception description
     * @param error An exception
     */
    static public void logException(String msg, Throwable error) {
        logger.error(msg, error);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The level is set before logStartup so that startup logging already uses it. Debuggable
        // builds get level 0, others level 3.
        logger.setLevel(isDebuggable() ? (short) 0 : (short) 3);
        logStartup();
        // The validator must exist before startLicensing, because isIabAvailable calls
        // getLicenseValidator().getLicense() and would fail on null.
        licenseValidator = createLicenseValidator();
        ApplicationSetup.init(this);
        importPreferences();
        startLicensing();
        // The listener is attached after startLicensing, so getLicenseManager can pick up a
        // pending billing result from the service created there.
        getLicenseValidator().listener = getLicenseManager();
        getLicenseValidator().initialize();
    }
    
    /**
     * Get the complete version string (including revision).
     * 
     * @return A version string.
     */
    public String getVersionString() {
        // getVersionName() runs first, left to right, and loads versionCode as a side effect.
        // Example: "1.0" and code 12 give "1.0.12".
        return getVersionName() + "." + versionCode;
    }
    
    /**
     * Check if the permission INTERNET is granted.
     * 
     * @return true if INTERNET is granted.
     */
    public boolean hasInternetPermission() {
        return getAppInfo().context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Pass the default permission entries to {@link #setPreferenceFilters(List)}.
     */
    public void logStartup() {
        setPreferenceFilters(PermissionUtils.getPermissionEntries());
    }
    
    /**
     * Receives the default permission entries; does nothing by default.
     * 
     * @param filter The permission entries
     */
    public void setPreferenceFilters(List<PermissionEntry> filter) { } 
    
    /**
     * Check if the application is debuggable.
     * 
     * @return true if the application is in debug mode, false otherwise
     */
    @SuppressLint("NewApi")
    public boolean isDebuggable() {
        // The flag is cached in a static field. A failed lookup returns false without caching, so
        // the next call tries again.
        if (null == debuggable ) {
          try {
            debuggable = ( 0 != (super.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) );
          } catch(Throwable error) {
            logger.error( "Error in setting version", error ); 
            return false;
          }
        }
        return debuggable;
    }
    
    /**
     * Check if the application is a demo application.
     * 
     * @return true if the package name ends with ".demo"
     */
    public boolean isDemoBuild() {
      return super.getPackageName().endsWith(".demo");
    }
    
    /**
     * Check if Android Billing support is available.
     * 
     * @return true if In-App Billing support is available
     */
    public boolean isIabAvailable() {
    	// Both the activity declaration and a license are required. The validator must already be
    	// created when this is called.
    	return isActivityDeclared(IabListActivity.class) && getLicenseValidator().getLicense() != null;
    }

    /**
     * Check if the application may only be used with a license bound to this device.
     * 
     * @return true if a device license is required
     */
    public boolean isLicenseRequired() {
        return getResources().getBoolean(R.bool.commons_MOAS_license_required);
    }

    /**
     * Check if Manual Licensing support is available.
     * 
     * @return true if Manual Licensing support is available
     */
    public boolean hasManualLicense() {
      return isActivityDeclared(ManualLicense.class);
    }
    
    /**
     * Check if the application has a license description. 
     * 
     * @return true if {@link #getDescription()} is not empty
     */
    public boolean hasLicenseKey() {
      return !TextUtils.isEmpty(getDescription());
    }
    
    /**
     * Return the product family folder name (for application storage).
     * 
     * @return The product family name
     */
    public String getProductFolderName() {
        return getString(R.string.commons_MOAS_product_namefolder);
    }
    
    /**
     * Import the list of preferences loaded during a previous session.
     */
    public void importPreferences() {
        ResourcePreferences preferences = getPreferences();
        // The admin is a process-wide singleton. Once created, it keeps the preferences it was
        // built with.
        if (PreferencesAdmin.instance == null) {
            PreferencesAdmin.instance = new PreferencesAdmin(this, preferences);
        }
        PreferencesAdmin admin = PreferencesAdmin.instance;
        
        definePreferenceFilters(admin);
        
        String path    = admin.downloadPreferences.path;
        // After a successful load the file is renamed with an ".imported" suffix, so the next
        // start does not import it again.
        String newpath = path + ".imported";
        boolean didLoad    = false; 
        String errorMessage = "";
        String currentPath = admin.downloadPreferences.path;
        // This is checked before loading, so a missing file never produces an error toast.
        boolean existsPref = currentPath != null && new File(currentPath).exists();
        try {
            admin.loadPreferences(admin.downloadPreferences);
            // Set before the rename. A failed rename is only traced, and the success toast is
            // still shown.
            didLoad = true;
            AppUtils.moveFile(path, newpath);
            // Both paths are scanned so that external file browsers see the old name disappear and
            // the new one appear.
            MediaScannerConnection.scanFile(admin.context, 
                    new String[]{ path, newpath }, null, null);
        } catch (InvalidPreferenceException localException) {
            errorMessage = localException.getLocalizedMessage();
            PreferencesAdmin.log.trace("PreferencesAdmin.loadPreferences: NO Properties loaded:\n%s", errorMessage);
        } catch (IOException localException) {
          PreferencesAdmin.log.trace("PreferencesAdmin.loadPreferences: Could not rename preference file '%1$s' to '%2$s':\n%3$s", 
              path, newpath, localException.getLocalizedMessage());
        }
        
        // Send message (for now, just a toast)
        if (didLoad) {
            String message = admin.context.getString(R.string.commons_preferences_import_preferences_message, path);
            Toast.makeText(admin.context, message, Toast.LENGTH_LONG).show();
        } else if (existsPref && errorMessage.length() > 0 ) {
            String message = admin.context.getString(R.string.commons_preferences_import_preferences_error, path, errorMessage);
            Toast.makeText(admin.context, message, Toast.LENGTH_LONG).show();
        } 
    }
 
    /**
     * Start the In-App Billing environment (if enabled).
     */
    public void startLicensing() {
        if (!isIabAvailable()) return;
        // The service is created at most once. With the default createLicenseService it stays null
        // and nothing is started.
        if (licenseService == null) {
          licenseService = createLicenseService();
        }
        if (licenseService != null) {
          licenseService.initLicenseState();
          licenseService.startup();
        }
    }

    /**
     * Stop the In-App Billing environment (if enabled).
     */
    public void stopLicensing() {
    	if (!isIabAvailable()) return;
        // The service is shut down but kept, so a later startLicensing reuses the same instance.
        if (licenseService != null) {
          licenseService.shutdown();
        }
    }
    
  /**
   * A custom license service to use.
   * Override this method to return an implementation of {@link BillingEnvironment}.
   * 
   * @return The {@link BillingEnvironment} implementation to use, null by default
   */
    public BillingEnvironment createLicenseService() {
        return null;
    }
  
    /**
     * Check if the application must use a Settings Password.
     * 
     * @return true if the application must require a Settings Password
     */
    public boolean usesSettingsPassword() {
        return getResources().getBoolean(R.bool.commons_use_settings_password);
    }
    
    // Public features
     
    /**
     * Get the current version name.
     * 
     * @return The current version name (e.g."1.0")
     */
    public String getVersionName() {
        // A null versionName means "not loaded yet". On failure it becomes "none" and versionCode
        // stays at its previous value, 0 if never set.
        if ( null == versionName ) {
          try {
            PackageInfo pi = super.getPackageManager().getPackageInfo(super.getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
          } catch(Throwable error) {
              logger.error( "Error in setting version", error );
              versionName = "none";
          }
        }
        return versionName;
    }
    
    /**
     * Get the current version code.
     * 
     * @return The current version code
     */
    public int getVersionCode() {
        // versionName, not versionCode, serves as the loaded flag, because 0 is a valid code.
        if ( null == versionName ) {
            getVersionName();
        }
        return versionCode;
    }
    
    /**
     * Check if this activity has been declared in the Android manifest.
     * 
     * @param cls The interested class to check
     * @return true if this activity has been declared in the Android manifest
     */
    public boolean isActivityDeclared(Class<? extends Activity> cls) {
        try {
            ActivityInfo activity = super.getPackageManager().getActivityInfo(new ComponentName(this, cls), 0);
            // PackageManager throws NameNotFoundException for undeclared components, so that case
            // falls through to false quietly. Any other error is logged and also gives false.
            return (null != activity) ? true : false;
        } catch (PackageManager.NameNotFoundException exception) {
            // Activity not declared
        } catch(Throwable error) {
            logger.error( "Error while resolving " + cls, error );
        }
        return false;
    }
    
    // Template methods
    
    /**
     * Get the MOAS product id
     * 
     * @return The product id
     */
    @Override
    public int getSize() {
        return getResources().getInteger(R.integer.commons_MOAS_product_id);
    }
    
    /**
     * Get the application code
     * 
     * @return The code
     */
    @Override
    public int getCode() {
        return 1;
    }
    
    /**
     * Get the application name.
     * 
     * @return The application name
     */
    @Override
    public String getName() {
        return getString(R.string.commons_MOAS_product_name);
    }
    
    /**
     * Get the license email.
     * 
     * @return The license email
     */
    public String getLicenseEmail() {
        return getAppInfo().getLicenseEmail(true);
    }
    
    /**
     * Get the license code.
     * 
     * @return The license code
     */
    public String getLicenseCode() {
        return getAppInfo().getLicenseCode(true);
    }
    
    /**
     * Get the device serial
     * 
     * @return The device serial
     */
    public String getDeviceSerial() {
        // The flag passed on is true only above Android 9 (API 28).
        return getSerialKey(Build.VERSION.SDK_INT > Build.VERSION_CODES.P);
    }
    
    /**
     * Get the IMEI of this device.
     * 
     * @return The IMEI, or an empty string when it cannot be read (no phone, no permission)
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String getImei() {
        try {
            TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            String imei = telephony == null ? null : telephony.getImei();
            return imei == null ? "" : imei;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Get the hashed IMEI of this device (SHA-1, hex upper case).
     * 
     * @return The hashed IMEI, or an empty string without an IMEI
     */
    public String getHimei() {
        String imei = getImei();
        if (TextUtils.isEmpty(imei)) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(imei.getBytes(StandardCharsets.US_ASCII))) {
                hex.append(String.format(Locale.ROOT, "%02X", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            return "";
        }
    }

    /**
     * Get the serial number that Samsung devices keep in the system property ril.serialnumber.
     * 
     * @return The serial number, or an empty string
     */
    public String getSamsungSerial() {
        try {
            Object serial = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class)
                    .invoke(null, "ril.serialnumber", "");
            return serial == null ? "" : serial.toString();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
    }

    /**
     * Get the ANDROID_ID of this device.
     * 
     * @return The ANDROID_ID, or an empty string
     */
    @SuppressLint("HardwareIds")
    public String getAndroidId() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * Get the asset folder of the app's HTML pages.
     * 
     * @return The folder name, localized variants have a "-lang" suffix
     */
    public String getAssetsDir() {
        return "html";
    }

    /**
     * Get the HTTP settings for the connections to the license server.
     * 
     * @return The HTTP parameters (timeouts of 30 seconds)
     */
    @SuppressWarnings("deprecation")
    public HttpParams getHttpSettings() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        return params;
    }

    /**
     * Check if MOAS licensing (license file, activation, license server) is supported: the
     * manual license screen is declared.
     * 
     * @return true if MOAS licensing is supported
     */
    public boolean isMoasLicensingSupported() {
        return hasManualLicense();
    }

    /**
     * Check if MOAS licensing can be used now: the license server needs the INTERNET permission.
     * 
     * @return true if MOAS licensing is enabled
     */
    public boolean isMoasLicensingEnabled() {
        return hasInternetPermission();
    }

    /**
     * Get the license type.
     * 
     * @return The license type
     */
    public String getLicenseType() {
        return getAppInfo().getLicenseType(true);
    }
    
    /**
     * Get the description.
     * In order these fields are used: <code>licenseCode, licenceType, {serialKey}</code>
     * 
     * @return The description
     * @see #getDeviceSerial()
     */
    @Override
    public String getDescription() {
        LicenseTypes info = getAppInfo();
        // The fallback order is: license code, then license type, then the serial, the last only
        // above API 28. On API 28 and lower an empty result is returned as is.
        String descr = info.getLicenseCode(true);
        if (TextUtils.isEmpty(descr)) {
            descr = info.getLicenseType(true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && TextUtils.isEmpty(descr)) {
            descr = info.getSerial(true);
        }
        return descr;
    }
    
    /**
     * Get the Serial Key internally stored.
     * 
     * @param firstStart Flag passed on to the license information
     */
    public String getSerialKey(boolean firstStart) {
        return getAppInfo().getSerial(firstStart);
    }
    
    /**
     * Get the serial Key be used for URI scheme.
     * 
     * @return the serial prefixed with "SERIAL://", or the empty serial as it is.
     */
    public String getSerialUrl() {
        LicenseTypes info = getAppInfo();
        // A missing serial is generated once and stored back on the shared info object.
        if (TextUtils.isEmpty(info.serialValue)) {
            info.serialValue = info.generateDeviceSerial(false);
        }
        return (TextUtils.isEmpty(info.serialValue)) ? info.serialValue : "SERIAL://" + info.serialValue;
    }
    
    /**
     * Get the {@link ResourcePreferences} used by this application, creating them on first use. 
     * 
     * @return The preferences
     */
    public ResourcePreferences getPreferences() {
        if (preferences == null) {
             preferences = createPreferences();
        }
        return preferences;
    }
    
    /**
     * Create the {@link ResourcePreferences} used by this application. 
     * 
     * @return A new instance of the preferences
     */
    public ResourcePreferences createPreferences() {
        return new ResourcePreferences(this, true);
    }
    
    /**
     * Get the application certificate from META-INF.
     *     
     * @return The certificate or null if it cannot be read
     */
    public X509Certificate getAppCertificate() {
        try {
            // Any failure, including a missing entry, is logged and mapped to null. Callers must
            // handle null.
            return LicenseValidator.loadCertificate("CERT.RSA");
        } catch (Throwable e) {
            logger.error( "Error while reading the application certificate: see in your META-INF", e );
            return null;
        }
    }
    
    /**
     * Get your application name.
     * 
     * @return The application name
     */
    public String getAppDisplayName() {
        return "ACME Application";
    }

    /**
     * Called when the scan screen is created. Override to prepare what it needs.
     */
    public void onScanViewCreated() {
    }

    /**
     * Called when the scan screen finishes. Override to release what {@link #onScanViewCreated()}
     * prepared.
     */
    public void onScanViewFinished() {
    }
    
    /**
     * The {@link LicenseTypes} instance to use.
     * @return The {@link LicenseTypes} used
     */
    public LicenseTypes getAppInfo() {
        if (null == appInfo) {
          appInfo = LicenseTypesFactory.create(this);
        }
        return appInfo;
    }
    
    /**
     * Get the handler used by the welcome screen.
     * 
     * @return The handler, null by default 
     */
    public WelcomeActivity.BackupResult getWelcomeHandler() {
        return null;
    }
    
    /**
     * @return  The name of a custom license, null by default 
     */
    public String getCustomLicenseName() {
        return null;
    }
    
    /**
     * Get the shared {@link ScanService}, creating it on first use. 
     * 
     * @return The shared instance
     */    
    public ScanService getLicenseManager() {
        BillingResult respStatus = (licenseService != null ? licenseService.takePendingResult() : null);
        boolean licensedApp = this.isIabAvailable();
        ExpiryChecker licValidator =  getLicenseValidator();
        // The arguments only take effect on the first call. Later calls return the existing shared
        // instance unchanged.
        if (ScanService.instance == null) {
          ScanService.instance = new ScanService(licensedApp, licValidator, respStatus);
        }
        return ScanService.instance;
    }
     
    /**
     * @return the licenseService
     */
    public BillingEnvironment getLicenseService() {
        return licenseService;
    }

    /**
     * Creates the {@link ExpiryChecker} to use.
     * Override this method for a custom implementation.
     * 
     * @return The {@link ExpiryChecker} to use
     */
    public ExpiryChecker createLicenseValidator() {
        // This is called once from onCreate. getLicenseValidator returns the stored result and
        // never creates it lazily.
        return new ExpiryChecker(this);
    }
    
    /**
     * Check if the license has expired.
     * 
     * @return true if the license expiration date has passed
     */
    public boolean isExpired() {
        return ExpiryChecker.getLicenseState(getLicenseValidator().getExpiration()) == ExpiryChecker.ExpiryStatus.EXPIRED;
    }

    public ExpiryChecker getLicenseValidator() {
        return this.licenseValidator;
    }
    
    /**
     * Decrypt the embedded DES encrypted data.
     * 
     * @return The decrypted data or an empty string on failure
     */
    public String decryptLicenseData() {
        String r = "";
        try {
            DesCipher cipher = DesCipher.createCipher(DesCipher.EncryptionMethod.EM_DES, "Scan Data (original)");
            r=cipher.decrypt(  "14SqlRrir3TDeZK16isInHtp1s+YJ8SpA010KxjxyxrOo/zQ8+775BV0funNK8k02T00Ab6Qkisv"
                              +"7QD1irgm3qo04OOypSeYSUZNBDr7HtqYDoDhSFBhDNJn5aalG1kI4HtPc2BoEOk97d8QJf7tsiQ0"
                              +"/zGEJj6u5ikJBjLYRaWZyNiHPia2E6RvIE4KMQ7UPlWiP567NkwqZtteROy4rKN28No+GRjsfwE5"
                              +"5ktsE+v5BVPAmSBPYybuONjpFd/cZWYVySP2uUgSxzjO+4hl98nse3JRFxiWWAsd1jnppZw="
                              );
        } catch (GeneralSecurityException e) {
        }
        return r;
    }

    /**
     * Define the preference filters of the given admin; by default only a warning is logged.
     * 
     * @param admin The preferences admin
     */
    public void definePreferenceFilters(PreferencesAdmin admin) {
        // Subclasses override this to register filters. It runs before preferences are loaded in
        // importPreferences.
        logger.error("Initialization Warning: No preference filters defined!");
    }
}
