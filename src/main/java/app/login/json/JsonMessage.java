/*
 * Base for the outgoing requests. Subclasses fill the shared json object and call buildPayload.
 * toBytes then encodes payload for transport, and getErrorMessage reports any failure recorded in
 * error. json and payload persist across send calls on one instance.
 */
package app.login.json;

import android.content.Context;

import app.log.LogManager;
import app.log.Logger;

import com.milerio.android.TApplication;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonMessage implements JsonSender {

    public static Logger log = LogManager.getLogger("ACME JSON");

    public JSONObject json = new JSONObject();
    public String payload = null;
    public String error = null;
    public String charset = "utf-8";

    /**
     * Copies every map entry into the object; a null value removes that key rather than storing
     * JSON null.
     */
    public static void putAllInto(JSONObject anObject, Map<String, Object> aMap) throws JSONException {
        for (String sElement : aMap.keySet()) {
            anObject.put(sElement, aMap.get(sElement));
        }
    }

    /**
     * @return the language of the default locale as a lower-case ISO 639 code
     */
    public String getLanguage() {
        return Locale.getDefault().getLanguage();   // returns the language as a lower-case ISO 639 code
    }

    public String getErrorMessage() {
        // Null becomes an empty string, so callers test for failure with isEmpty.
        return (error == null ? "" : error);
    }

    public byte[] toBytes() {
        // translate the payload to a byte array
        byte[] myBuffer = null;
        try {
            myBuffer = payload.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset yields an empty array and records the reason in error.
            myBuffer = new byte[] {};
            error = String.format("Internal Error: Invalid Encoding in message: %s", e.getLocalizedMessage());
        }
        return myBuffer;
    }

    @Override
    public String toString() {
        return String.format("Result: '%s' --> Error: '%s'", payload, getErrorMessage());
    }

    public void buildPayload() {
        // translate the JSON object to a string
        payload = json.toString();
        log.warn("++++ JSON GENERATOR: Error: '%s'", getErrorMessage());
    }

    public static String getAppId(Context context) {
        // The application context must be a TApplication; a version name of 2.3 gives A_2.3.
        String version = ((TApplication)context.getApplicationContext()).getVersionName();
        return String.format("A_%s", version);
    }

}
