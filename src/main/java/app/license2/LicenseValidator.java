/*
 * Checks an offline license key. The Base64 key holds six characters of expiry text followed by an
 * RSA signature. That signature must verify, with the application certificate's public key, over a
 * string built from the product size and code, the expiry, and one device identifier. validate
 * picks the identifiers from keyType (set through setKeyType) or from customId, depending on
 * fullCheck, and turns a match into an expiration time in milliseconds. parseExpiry and
 * expiryFormat are also used by LicenseInfo.
 */
package app.license2;

import android.text.TextUtils;

import com.milerio.android.TApplication;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.errors.Base64Codec;
import app.errors.StdioException;
import app.log.Logger;
import c.d.a.LicenseTypes;

public class LicenseValidator {
    /**
     * The pattern is month, four-digit year, day.
     */
    public static final SimpleDateFormat expiryFormat = new SimpleDateFormat("MMyyyydd", Locale.GERMANY);

    public TApplication app;
    public LicenseTypes.LicenseType keyType;
    public Logger logger;
    /**
     * When true, validate tries device identifiers; when false, only a non-empty customId is
     * tried.
     */
    public boolean fullCheck;
    public String  customId;

    public LicenseValidator(TApplication app, Logger logger) {
        this.app = app;
        this.logger = logger;
        this.fullCheck = true;
        this.customId = null;
    }

    @SuppressWarnings("unused")
    public static X509Certificate loadCertificate(String file) throws Exception {
        // Certificate files are looked up under /META-INF/ on the class path. The first
        // certificate of the PKCS7 path is returned, and the stream is closed on success and
        // failure alike.
        InputStream inStream = LicenseValidator.class.getResourceAsStream("/META-INF/" + file);
        if (inStream == null) {
            throw new Exception("Unknown certificate file " + file);
        }

        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            CertPath certPath = certFactory.generateCertPath(inStream, "PKCS7");
            return (X509Certificate) certPath.getCertificates().get(0);
        } finally {
            inStream.close();
        }
    }

    public static Date parseExpiry(String expiry) throws ParseException {
        // A six-character value is read as MMyydd and widened to MMyyyydd by inserting "20" after
        // the month, so "MMyydd" becomes "MM20yydd". Values of any other length are parsed
        // unchanged.
        StringBuilder buf = new StringBuilder(expiry);
        if (buf.length() == 6)
            buf.insert(2, "20");
        return expiryFormat.parse(buf.toString());
    }

    @SuppressWarnings("unused")
    public long validate(String licenseKey) {
        // Keys shorter than ten characters are rejected by throwing rather than by returning -2.
        if (licenseKey == null || licenseKey.length() < 10) {
            throw new InvalidParameterException("Invalid key");
        }

        boolean matched = false;
        String expiry = null;

        try {
            byte[] keyData = Base64Codec.decode(licenseKey);
            // The first six decoded bytes are the expiry text, decoded with the platform charset.
            // verifyLicense checks the signature starting at byte six.
            expiry = new String(keyData, 0, 6);
            String customId = this.customId;
            // keyType must have been set before a full check, because the switch reads its
            // ordinal.
            if (fullCheck) {
                // Key type ordinals: 1 = HIMEI, 2 = IMEI, 3 = SERIAL
                switch (keyType.ordinal()) {
                    case 1:
                    	this.logger.warn("LIC: HIMEI found --> %s", app.getHimei());
                        matched = verifyLicense(keyData, expiry, app.getHimei());
                        break;
                    case 2:
                    	this.logger.warn("LIC: IMEI found --> %s", app.getImei());
                        matched = verifyLicense(keyData, expiry, app.getImei());
                        break;
                    case 3:
                    	this.logger.warn("LIC: SERIAL found --> %s", app.getDeviceSerial());
                        matched = verifyLicense(keyData, expiry, app.getDeviceSerial());
                        break;
                    default:
                    	this.logger.warn("LIC: UNKNOWN found");
                        break;
                }

                this.logger.warn("LIC: License Valid (1st try): %s", matched);

                // The chain short-circuits: once an identifier matches, later ones are not
                // verified. Each log line therefore shows whether any identifier up to that point
                // matched.
                if (!matched) {
                    // Try all known device identifiers in turn.
                    boolean himei = verifyLicense(keyData, expiry, app.getHimei());
                    this.logger.warn("LIC: HIMEI: %s", himei);

                    boolean imei = himei || verifyLicense(keyData, expiry, app.getImei());
                    this.logger.warn("LIC: IMEI: %s", imei);

                    boolean serial = imei || verifyLicense(keyData, expiry, app.getDeviceSerial());
                    this.logger.warn("LIC: SERIAL: %s", serial);

                    boolean samsungSerial = serial || verifyLicense(keyData, expiry, app.getSamsungSerial());
                    this.logger.warn("LIC: SERIAL (SAMSUNG): %s", samsungSerial);

                    matched = samsungSerial || verifyLicense(keyData, expiry, app.getAndroidId());
                    this.logger.warn("LIC: ANDROID_ID: %s", matched);
                }
            } else if (customId != null && !customId.equals("")) {
                matched = verifyLicense(keyData, expiry, customId);
            }
            this.logger.warn("LIC: License Valid (2nd try): %s", matched);
        } catch (StdioException e) {
            matched = false;
        }

        // -2 means invalid license
        long expiration = -2L;
        // The result is the expiry as epoch milliseconds. It is -2 when no signature matched or
        // when the expiry text cannot be parsed.
        if (matched) {
            logger.debug("LIC: MOASLicenseValidator.validate: license ok");
            try {
                expiration = parseExpiry(expiry).getTime();
            } catch (ParseException e) {
                // keep the invalid value
            }
        } else {
            logger.debug("LIC: MOASLicenseValidator.validate: license invalid");
        }
        return expiration;
    }

    public final boolean verifyLicense(byte[] keyData, String expiry, String sysId) {
        // Empty IDs and "---" are replaced by a fixed placeholder, so a key can still be checked
        // on devices that report no identifier.
        if (TextUtils.isEmpty(sysId) || TextUtils.equals(sysId, "---")) {
        	sysId = "#+*;-:";
        }

        // The signed text has the layout "Android Key [" size "|" code "|" expiry "]" sysId. For
        // example, size 7 and code 2 give "Android Key [7|2|" + expiry + "]" + sysId.
        StringBuilder keyBuilder = new StringBuilder("Android Key ").append("[");
        keyBuilder.append(app.getSize()).append("|").append(app.getCode()).append("|");
        keyBuilder.append(expiry).append("]").append(sysId);
        if (logger != null) logger.debug("LIC: MOASLicenseValidator.validate: license data='%s'", keyBuilder.toString());

        if (logger != null) logger.debug("LIC: MOASLicenseValidator.validate: product ID='%d'", app.getSize());
        if (logger != null) logger.debug("LIC: MOASLicenseValidator.validate: product kind='%d'", app.getCode());
        if (logger != null) logger.debug("LIC: MOASLicenseValidator.validate: expiration date='%s'", expiry);
        if (logger != null) logger.debug("LIC: MOASLicenseValidator.validate: system ID='%s'", app.getDescription());
        if (logger != null) logger.debug("LIC: MOASLicenseValidator.validate: used ID='%s'", sysId);
        if (logger != null) logger.debug("LIC: MOASLicenseValidator.validate: licensee='%s'", getCustomId());

        byte[] data = keyBuilder.toString().getBytes(StandardCharsets.UTF_8);

        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            X509Certificate cert = app.getAppCertificate();

            // The method returns false when the application has no certificate or any security
            // exception occurs.
            if (cert != null) {
                PublicKey key = cert.getPublicKey();
                sig.initVerify(key);
                sig.update(data, 0, data.length);
                // The six expiry bytes are skipped; the rest of keyData is the signature.
                return sig.verify(keyData, 6, keyData.length - 6);
            }
        } catch (GeneralSecurityException e) {
            // NOP, return to false
        }
        return false;
    }

    public void setKeyType(String keyType) {
        // Maps the text to the LicenseTypes value that selects validate's first identifier.
        this.keyType = LicenseTypes.fromString(keyType);
    }

    public String getCustomId() {
        return customId;
    }
}
