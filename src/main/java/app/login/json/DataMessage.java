/*
 * Builds the data request that carries a scanned value. create fills the credentials from the
 * context. send wraps the given object as "data" together with the device block, an optional scan
 * timestamp, the language and the version code, then serialises it to payload. Errors are stored
 * in error rather than thrown.
 */
package app.login.json;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.config.AppConfig;
import app.core.main.config.AppUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataMessage extends JsonMessage {

    public String deviceId   = null;
    public String password   = null;
    public String model      = Build.MODEL;
    public String lang       = getLanguage();
    public String versionCode = null;

    /**
     * Credentials come from the app utilities and config and the version code from getAppId, so
     * the context's application must be a TApplication.
     */
    public static DataMessage create(Context context) {
        DataMessage message = new DataMessage();
        AppConfig config = AppConfig.getInstance();
        message.deviceId = AppUtils.getAppVersionUpper(context);
        message.password = AppUtils.computeLicenseHash(context);
        message.model = config.getDeviceModel();
        message.versionCode = getAppId(context);
        return message;
    }

    @Override
    public void send(Object anObject, Bundle aBundle) {
        // Only null is rejected; any other object is placed under "data" as it is.
        if (anObject == null) {
            error = "Internal Error: Data may not be NULL";
            return;
        }
        try {
            // 1. "device" object
            JSONObject deviceObj = new JSONObject();
            {
                Map<String, Object> devEntries = new HashMap<String, Object>();
                devEntries.put("deviceId", deviceId);
                devEntries.put("password", password);
                if (!TextUtils.isEmpty(model)) {
                    devEntries.put("displayName", model);
                }
                // add device object
                putAllInto(deviceObj, devEntries);
            }
            // 2. build main JSON object
            Map<String, Object> jsonEntries = new HashMap<String, Object>();
            jsonEntries.put("type", ConnectionPhase.MESSAGE);
            jsonEntries.put("device", deviceObj);
            jsonEntries.put("data", anObject);
            // send the time stamp if given
            if (aBundle != null) {
                // Bundle.getLong yields 0 when tsScan is absent, so a bundle without it, or with
                // 0, sends no timestamp.
                long tsScan = aBundle.getLong("tsScan");
                if (tsScan != 0) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
                    // DateFormat.format accepts a Number as epoch milliseconds and formats it in
                    // the device's default time zone with a zone offset suffix.
                    jsonEntries.put("timestamp", sdf.format(tsScan));
                }
            }
            jsonEntries.put("lang", lang);
            jsonEntries.put("versionCode", versionCode);
            putAllInto(json, jsonEntries);
            // translate the JSON object to a string
            buildPayload();
        } catch (JSONException e) {
            error = e.getLocalizedMessage();
        }
    }

}
