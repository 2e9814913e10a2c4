/*
 * Holds the server's text for a rejected or informational reply, taken either from a plain message
 * string or from an XML body. toString prints it with an ERROR or INFO prefix.
 */
package app.license2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A {@link ServerMessage} holds a message returned by the server for a rejected request.
 */
public class ServerMessage implements LicenseClient.RejectedResponse {
    /** The error status flag */
    public boolean error;
    /** The Server response */
    public String  description;

    /**
     * Create a new {@link ServerMessage}.
     */
    public ServerMessage(String message) {
        // Any message containing "OK" anywhere, matched case-sensitively, counts as non-error.
        this.error = !message.contains("OK");
        this.description = message;
    }

    /**
     * Create a new {@link ServerMessage}.
     */
    public ServerMessage(XmlPullParser parser) throws IOException, XmlPullParserException {
        boolean done = false;

        // The parser reads to the end of the document. The last Description element wins, and
        // description stays null if there is none.
        while (!done) {
            int event = parser.next();

            if (event == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "Description":
                        description = parser.nextText();
                        break;
                }
            } else if (event == XmlPullParser.END_DOCUMENT) {
                done = true;
            }
        }
        // Messages parsed from XML are always marked as errors.
        this.error = true;
    }

    @Override
    public String toString() {
        return (error ? "ERROR> " : "INFO> ") + description;
    }
}
