/*
 * Signals unrecognised or badly formed data. The message comes either from free text or from a
 * FormatError's readable text, and the cause can optionally be chained.
 */
package device.error;

public class FormatException extends Exception {
    public enum FormatError {
        UNKNOWN_DEVICE_VERSION,
        UNKNOWN_DATASOURCE_VERSION,
        UNKNOWN_DATASOURCE_TYPE,
        UNKNOWN_REQUEST_METHOD,
        UNKNOWN_RESPONSE_FORMAT,
        UNKNOWN_DATA_ENCODING,
        INVALID_STRING_FORMAT,
        WRONG_OR_MISSING_DEVICE_COUNT;

        @Override
        public String toString() {
            // Each of the eight constants has its own sentence; the closing return only serves a
            // constant the switch does not list.
            switch (this) {
                case UNKNOWN_DEVICE_VERSION:
                    return "Unknown device version.";
                case UNKNOWN_DATASOURCE_VERSION:
                    return "Unknown data source version.";
                case UNKNOWN_DATASOURCE_TYPE:
                    return "Unknown data source type.";
                case UNKNOWN_REQUEST_METHOD:
                    return "Unknown request method.";
                case UNKNOWN_RESPONSE_FORMAT:
                    return "Unknown response format.";
                case UNKNOWN_DATA_ENCODING:
                    return "Unknown data encoding.";
                case INVALID_STRING_FORMAT:
                    return "Invalid string format.";
                case WRONG_OR_MISSING_DEVICE_COUNT:
                    return "Wrong or missing device count.";
            }
            return "Unknown error";
        }
    }

    /**
     * Uses the string unchanged as the message, with no FormatError involved.
     */
    public FormatException(String string) {
        super(string);
    }

    public FormatException(FormatError item) {
        super(item.toString());
    }

    /**
     * Gives the same message as the single-argument enum constructor and keeps the underlying
     * failure as the cause.
     */
    public FormatException(FormatError item, Throwable cause) {
        super(item.toString(), cause);
    }
}
