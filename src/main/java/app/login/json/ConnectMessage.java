/*
 * Builds the connect request. Given a connection ID, send fills the shared json object with the
 * device credentials, the ID, the language and the version code, then serialises it into payload.
 * Failures land in error instead of being thrown.
 */
package app.login.json;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectMessage extends JsonMessage {

    public String deviceId = null;
    public String password = null;
    public String model = Build.MODEL;
    public String lang = getLanguage();
    public String versionCode = null;

    @Override
    public void send(Object anObject, Bundle aBundle) {
        String sConnectionId = (String)anObject;
        // A null or empty ID sets error and leaves json and payload as they were, so callers must
        // check getErrorMessage before using payload.
        if (TextUtils.isEmpty(sConnectionId)) {
            error = "Internal Error: Connection ID may not be NULL or empty";
            return;
        }
        try {
            // "device" object
            JSONObject deviceObj = new JSONObject();
            {
                Map<String, Object> devEntries = new HashMap<String, Object>();
                devEntries.put("deviceId", deviceId);
                devEntries.put("password", password);
                // displayName is left out when the model is empty; a null deviceId or password is
                // dropped as well, because JSONObject.put removes a key given null.
                if (!TextUtils.isEmpty(model)) {
                    devEntries.put("displayName", model);
                }
                // add device object
                putAllInto(deviceObj, devEntries);
            }
            // build main JSON object
            Map<String, Object> jsonEntries = new HashMap<String, Object>();
            jsonEntries.put("type", ConnectionPhase.CONNECTTO);
            jsonEntries.put("device", deviceObj);
            jsonEntries.put("connectionId", sConnectionId);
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
