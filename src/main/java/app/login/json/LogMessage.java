/*
 * Parses a device response into a result level, a translated message text and a list of add-ins.
 * Bytes are decoded to a string, and parseJson reads "type", "data" and "addins". translateMessage
 * swaps known server texts for localised strings. Decoding and JSON problems are recorded in
 * error, read through getErrorMessage, rather than thrown.
 */
package app.login.json;

import android.content.Context;

import app.common.AppUtils;
import app.connections.list.AddIn;
import app.log.Logger;

import com.milerio.android.bluescanner.full.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogMessage {

    public static Logger log = JsonMessage.log;

    public enum MessageLevel { NOT_INIT, ERROR, INFO };

    public Context context;

    public MessageLevel resultType;
    public String data;
    public String error;
    public List<AddIn> connections;

    public LogMessage(Context context) {
        this.context = context;
        // Starts at NOT_INIT with an empty add-in list, so an unparsed or failed message still
        // yields a usable, empty connections list.
        resultType = MessageLevel.NOT_INIT;
        data = null;
        error = null;
        connections = new ArrayList<AddIn>();
    }

    public void parseBytes(byte[] aBuffer, int offset, int size) {
        // Convert bytes object to string using utf-8; size = as in byte array
        try {
            parseJson(new String(aBuffer, offset, size, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            error = e.getLocalizedMessage();
        }
    }

    public final String translateMessage(String text) {
        String result = text;

        // Only prefixes are matched, and unmatched text is returned unchanged.
        if(text.startsWith("Don't know where to send the barcode data.")) {
            result = context.getString(R.string.json_response_parser_msg_cannot_send_barcode_data);

        } else if(text.startsWith("Registered device ")) {
            result = context.getString(R.string.json_response_parser_msg_device_registered);

        } else if(text.startsWith("Device already registered ")) {
            result = context.getString(R.string.json_response_parser_msg_device_already_registered);

        } else if(text.startsWith("Operation failed. connectionId not found: ")) {
            // The first colon precedes the ID, and +2 skips it and the following space: "Operation
            // failed. connectionId not found: 00A1B2C3" gives 00A1B2C3.
            int index = text.indexOf(':');
            String cnxId = text.substring(index + 2);
            result = context.getString(R.string.json_response_parser_msg_connection_id_not_found, cnxId);

        } else if(text.startsWith("Internal error, please contact ")) {
            // Takes the text after the first line break; without one, indexOf is -1, so the whole
            // text is used.
            int index = text.indexOf('\n');
            String email = text.substring(index + 1);
            result = context.getString(R.string.json_response_parser_msg_internal_error, email);
        }

        return result;
    }

    @Override
    public String toString() {
        return String.format("Type: %s, Data: '%s' --> Error: '%s'", resultType.name(), data, getErrorMessage());
    }

    /**
     * An unsupported charset name sets error and leaves the message at NOT_INIT.
     */
    public void parseBytesWithCharset(byte[] aBuffer, int offset, int size, String sCharsetName) {
        // Convert bytes object to string using given encoding; size = as in byte array
        try {
            parseJson(new String(aBuffer, offset, size, sCharsetName));
        } catch (UnsupportedEncodingException e) {
            error = e.getLocalizedMessage();
        }
    }

    public void parseJson(String sJsonString) {
        // parse a JSON object from a string
        String rawtype = null;
        try {
            log.warn("++++++ JSON PARSER: %s", sJsonString);
            // Gets the JSON object from the data passed in
            JSONObject jsonRecords = new JSONObject(sJsonString);
            // get the basic information
            rawtype = jsonRecords.getString("type");
            // valueOf needs an exact constant name such as "INFO"; any other value throws
            // IllegalArgumentException, caught below as an invalid response type.
            resultType = MessageLevel.valueOf(rawtype);
            switch (resultType) {
                case INFO:	// OK
                // For both INFO and ERROR, "data" is required and translated. addAll runs only
                // after every add-in has parsed, so a bad entry leaves connections empty while
                // data is already set.
                case ERROR:	// NOK
                    // get the general message
                    data = translateMessage(jsonRecords.getString("data"));
                    // get the available add-ins
                    connections.addAll(parseAddins(jsonRecords));
                    break;
                // NOT_INIT is a valid type but carries no data or add-ins.
                default:
                    log.info("Internal Error: Unhandled result type.");
                    break;
            }
        } catch (IllegalArgumentException e) {
            error = String.format("Internal Error: Invalid response type: %s", rawtype);
        } catch (JSONException e) {
            error = e.getLocalizedMessage();
        }
    }

    public final List<AddIn> parseAddins(JSONObject aJson) throws JSONException {
        List<AddIn> list = new ArrayList<AddIn>();
        // A missing or non-array "addins" yields an empty list; each present entry must have
        // addinId, name and status strings, or getString throws.
        JSONArray firstName = aJson.optJSONArray("addins");
        if (firstName != null) {
            for (int i = 0; i < firstName.length(); i++) {
                JSONObject addinObj = firstName.getJSONObject(i);
                AddIn oAddin = new AddIn(addinObj.getString("addinId"));
                oAddin.name = addinObj.getString("name");

                // An unknown status name falls back to Invalid instead of failing the parse.
                oAddin.state = AppUtils.parseEnumOr(AddIn.ConnectionState.class, addinObj.getString("status"), AddIn.ConnectionState.Invalid);
                list.add(oAddin);
            }
        }
        return list;
    }

    public String getErrorMessage() {
        return (error == null ? "" : error);
    }

}
