/*
 * Builds the disconnect request for one add-in. create loads this device's credentials. send nests
 * the given add-in ID in an "addin" object beside the device block, the language and the version
 * code, then serialises the shared json object into payload. A null ID or a JSON failure is
 * recorded in error, and no payload is built.
 */
package app.login.json;

import android.content.Context;
import app.config.AppConfig;
import app.core.main.config.AppUtils;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DisconnectMessage extends JsonMessage {

    public String deviceId = null;
    public String password = null;
    public String model = Build.MODEL;
    public String lang = getLanguage();
    public String versionCode = null;

    /** A message with this device's credentials, as DataMessage.create builds them. */
    public static DisconnectMessage create(Context context) {
        DisconnectMessage message = new DisconnectMessage();
        message.deviceId = AppUtils.getAppVersionUpper(context);
        message.password = AppUtils.computeLicenseHash(context);
        message.model = AppConfig.getInstance().getDeviceModel();
        // getAppId casts the application context to TApplication, so that must be the app's
        // Application class.
        message.versionCode = getAppId(context);
        return message;
    }

    @Override
    public void send(Object anObject, Bundle aBundle) {
        // Unlike ConnectMessage, an empty string passes this check; only null is refused.
        if (anObject == null) {
            error = "Internal Error: Add-in ID may not be NULL";
        } else {
            try {
                // "device" object
                JSONObject deviceObj = new JSONObject();
                {
                    Map<String, Object> devEntries = new HashMap<String, Object>();
                    devEntries.put("deviceId", deviceId);
                    devEntries.put("password", password);
                    if (! TextUtils.isEmpty(model)) {
                        devEntries.put("displayName", model);
                    }
                    // add device object
                    putAllInto(deviceObj, devEntries);
                }
                // add-in object
                JSONObject cnxObj = new JSONObject();
                {
                    Map<String, Object> cnxEntries = new HashMap<String, Object>();
                    // The ID goes in untouched, and the add-in object holds this single key.
                    cnxEntries.put("addinId", anObject);
                    // add add-in object
                    putAllInto(cnxObj, cnxEntries);
                }
                // build main JSON object
                Map<String, Object> jsonEntries = new HashMap<String, Object>();
                jsonEntries.put("type", ConnectionPhase.DISCONNECTFROM);
                jsonEntries.put("device", deviceObj);
                jsonEntries.put("addin", cnxObj);
                jsonEntries.put("lang", lang);
                jsonEntries.put("versionCode", versionCode);
                // Keys are copied in HashMap iteration order, so the payload's key order need not
                // follow the put calls above.
                putAllInto(json, jsonEntries);
                // translate the JSON object to a string
                buildPayload();
            } catch (JSONException e) {
                // The exception text replaces any earlier error, and payload keeps its previous
                // value.
                error = e.getLocalizedMessage();
            }
        }
    }

}
