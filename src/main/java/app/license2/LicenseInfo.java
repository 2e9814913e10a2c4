/*
 * Reads a license answer from an XML pull parser, scanning every start tag to the end of the
 * document and keeping the text of SystemId, Licensee, Key and Settings. A licensee string marked
 * as temporary is then turned into an expiration date through LicenseValidator.parseExpiry. Every
 * parsed value is written to the shared debug log.
 */
package app.license2;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.log.LogManager;
import app.log.Logger;

/**
 * A {@link LicenseInfo} contains the information describing a valid license.
 */
public class LicenseInfo implements LicenseClient.ValidResponse {
    /** The log channel for error and debug messages */
    public static Logger log = LogManager.getLogger("Moas License");

    /** The system identifier */
    public String systemId;
    /** The expiration date, when a temporary license has been given */
    public Date expiration;
    /** The given license key */
    public String key;
    /** The license settings */
    public String settings;
    /** The licensee */
    public String licensee;

    /**
     * Create a new {@link LicenseInfo}.
     */
    public LicenseInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Tags are matched by name at any nesting depth, and a repeated tag overwrites the earlier
        // value. nextText needs an element that holds only text; otherwise the parser throws and
        // the exception leaves the constructor.
        boolean done = false;

        while (!done) {
            int event = parser.next();

            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();

                switch (name) {
                    case "SystemId":
                        systemId = parser.nextText();
                        log.debug("LIC: PARSED: %s = '%s'", name, systemId);
                        break;

                    case "Licensee":
                        licensee = parser.nextText();
                        log.debug("LIC: PARSED: %s = '%s'", name, licensee);
                        break;

                    case "Key":
                        key = parser.nextText();
                        log.debug("LIC: PARSED: %s = '%s'", name, key);
                        break;

                    case "Settings":
                        settings = parser.nextText();
                        log.debug("LIC: PARSED: %s = '%s'", name, settings);
                        break;

                    default:
                        // Unknown elements are still consumed with nextText, so their text does
                        // not turn up as a separate event.
                        log.debug("LIC: PARSED: %s = '%s'", name, parser.nextText());
                        break;
                }
            } else if (event == XmlPullParser.END_DOCUMENT) {
                done = true;
            }
        }

        // Any failure here, including a null licensee when no Licensee element was present or an
        // expiry that cannot be parsed, is only logged and leaves expiration null.
        try {
            // Requires "TEMP:" followed by at least seven characters. The seven characters at
            // index 5 to 11 are passed on, so parseExpiry does not insert a century.
            if (licensee.length() > 11 && licensee.startsWith("TEMP:")) {
                String numbers = licensee.substring(5, 12);
                this.expiration = LicenseValidator.parseExpiry(numbers);
                log.debug("LIC: PARSED: date = '%s'", numbers);
                log.debug("LIC: PARSED: expiration = '%s'", expiration);
            } else {
                log.debug("LIC: PARSED: NO TEMP");
            }
        } catch (Exception e) {
            log.debug("LIC: PARSED: Exception: %s", e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "{License " + key + " (" + systemId + "|" + expiration + ") to " + licensee + "}";
    }
}
