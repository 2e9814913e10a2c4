/*
 * Builds the request that reports the device's add-in list. send requires an AddInRegistry and
 * turns its add-ins into a JSON array through buildAddinArray. It stores that array with the
 * device credentials, the language and the version code in the shared json object before
 * serialising to payload. create fills the credentials from the context. Failures go to error.
 */
package app.login.json;

import android.content.Context;
import app.config.AppConfig;
import app.core.main.config.AppUtils;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.connections.list.AddIn;
import app.connections.list.AddInRegistry;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetConnectionsMessage extends JsonMessage {

    public String deviceId = null;
    public String password = null;
    public String model = Build.MODEL;
    public String lang = getLanguage();
    public String versionCode = null;

    /** A message with this device's credentials, as DataMessage.create builds them. */
    public static GetConnectionsMessage create(Context context) {
        GetConnectionsMessage message = new GetConnectionsMessage();
        message.deviceId = AppUtils.getAppVersionUpper(context);
        message.password = AppUtils.computeLicenseHash(context);
        message.model = AppConfig.getInstance().getDeviceModel();
        message.versionCode = getAppId(context);
        return message;
    }

    @Override
    public void send(Object anObject, Bundle aBundle) {
        // instanceof is false for null, so a null list and any object that is not a registry both
        // take this error path.
        if (!(anObject instanceof AddInRegistry)) {
            error = "Internal Error: connection list may not be NULL and must be of type oConnectionList";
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
            // 2. "addins" array
            JSONArray cnxObj = buildAddinArray((AddInRegistry)anObject);
            // 3. build main JSON object
            Map<String, Object> jsonEntries = new HashMap<String, Object>();
            jsonEntries.put("type", ConnectionPhase.GETCONNECTIONS);
            jsonEntries.put("device", deviceObj);
            // Replaces any "addins" value left in json by an earlier send on this instance.
            jsonEntries.put("addins", cnxObj);
            jsonEntries.put("lang", lang);
            jsonEntries.put("versionCode", versionCode);
            putAllInto(json, jsonEntries);
            // translate the JSON object to a string
            buildPayload();
        } catch (JSONException e) {
            // A JSONException stops before buildPayload, so payload keeps its previous value and
            // error holds the exception text.
            error = e.getLocalizedMessage();
        }
    }

    /**
     * Each entry holds addinId, name and status. Status is "ShallDisconnect" for add-ins marked
     * toDelete; for the rest, put with null removes the key, so status is absent. For example, two
     * add-ins with only the second flagged yield one object without status and one with it.
     */
    public final JSONArray buildAddinArray(AddInRegistry aList) throws JSONException {
        JSONArray cnxObj = new JSONArray();
        for (AddIn oAddin : aList.getAddIns(false)) {
            JSONObject addinObj = new JSONObject();
            addinObj.put("addinId", oAddin.addInId);
            addinObj.put("name", oAddin.name);
            addinObj.put("status", (oAddin.toDelete ? "ShallDisconnect" : null));
            cnxObj.put(addinObj);
        }
        return cnxObj;
    }
}
