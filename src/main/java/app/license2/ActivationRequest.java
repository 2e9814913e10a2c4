/*
 * Assembles the query for a license activation call. buildRequest reads product and system
 * identity from the RecordInfo and combines it with the licensee's serial and address fields.
 * Everything is collected as ordered name/value pairs in a RequestUrl, whose toString renders the
 * relative target plus a form-encoded query, so sending it is left to the caller. The device
 * record is the only state and is set once in the constructor.
 */
package app.license2;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import data.model.RecordInfo;

/**
 * Build an activation request.
 */
public class ActivationRequest {
    private static final String LICENSED_PRODUCTS = "licensekinds";
    private static final String KINDS = "products";
    private static final String CACHE = "NoCache";
    private static final String CODE = "code";
    private static final String EMAIL = "email";
    private static final String COMPANY = "company";
    private static final String COUNTRY = "country";
    private static final String LANGUAGE = "lan";
    private static final String CITY = "city";
    private static final String ZIP = "zip";
    private static final String SYSTEM_ID = "systemid";

    /**
     * Supplies the system ID through getDescription and the product numbers through getSize,
     * getName and getCode.
     */
    public RecordInfo deviceInfo;

    /**
     * Create a new activation request.
     *
     * @param deviceInfo to get the device information (SystemID, etc ...)
     * @param messageDigest not used
     */
    public ActivationRequest(RecordInfo deviceInfo, MessageDigest messageDigest) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Build the final {@link RequestUrl}.
     *
     * @param serial the serial key to be activated
     * @param email the email address of the licensee
     * @param company the name of company
     * @param country the country of the licensee
     * @param city the city of the licensee
     * @param zip the ZIP Code of the licensee
     *
     * @return the final Request Uri
     * @throws LicenseException if the system ID is missing
     */
    public RequestUrl buildRequest(String serial, String email, String company, String country, String city, String zip) throws LicenseException {
        // An empty or null description aborts the build before any parameter is added, so a partly
        // filled request is never returned.
        String systemId = deviceInfo.getDescription();

        if (TextUtils.isEmpty(systemId)) {
            throw new LicenseException("Permission TELEPHONE for reading Serial or IMEI number is missing.");
        }

        RequestUrl requestUri = new RequestUrl("toas-01.ashx");
        requestUri.addParam(CODE, serial);
        requestUri.addParam(EMAIL, email);
        requestUri.addParam(COMPANY, company);

        // Despite the constant names, the "products" parameter carries size;name and the
        // "licensekinds" parameter carries size;code;Unknown.
        requestUri.addParam(KINDS, deviceInfo.getSize() + ";" + deviceInfo.getName());
        requestUri.addParam(SYSTEM_ID, systemId);
        requestUri.addParam(LICENSED_PRODUCTS, deviceInfo.getSize() + ";" + deviceInfo.getCode() + ";Unknown");
        // The default locale's language code is sent upper-cased, e.g. "de" becomes "DE".
        requestUri.addParam(LANGUAGE, Locale.getDefault().getLanguage().toUpperCase());
        requestUri.addParam(COUNTRY, country);
        requestUri.addParam(CITY, city);
        requestUri.addParam(ZIP, zip);
        // The current millisecond timestamp makes every generated URL distinct.
        requestUri.addParam(CACHE, System.currentTimeMillis());

        return requestUri;
    }

    /**
     * Target file plus its query parameters.
     */
    public class RequestUrl extends ArrayList<NameValuePair> {
        /** URL address of the target file */
        public String url;


        /**
         * Create a RequestUrl.
         *
         * @param url the target file
         */
        public RequestUrl(String url) {
            this.url = url;
        }

        /**
         * Null values are dropped and reported by returning false, so optional fields such as
         * company or zip that were not given never appear in the query. Any other value is stored
         * through its toString.
         */
        public boolean addParam(String key, Object value) {
            if (value == null) return false;

            return super.add(new BasicNameValuePair(key, value.toString()));
        }

        @Override
        public String toString() {
            // Renders the target, a '?', and the pairs in insertion order, form-encoded as UTF-8.
            // With url "toas-01.ashx" and only company "A B" added, the result is
            // "toas-01.ashx?company=A+B". The '?' is appended even when there are no pairs.
            StringBuilder builder = new StringBuilder(url);
            builder.append('?');

            builder.append(URLEncodedUtils.format(this, "UTF-8"));

            return builder.toString();
        }
    }
}
