/*
 * Carries the result of a data request: a log message, raw bytes, text, and a nested status that
 * holds a response type, a message and an exception. The status starts as INVALID with no message
 * and no exception. It can be set directly or derived from a log message level.
 */
package app.action.processor;

import app.history.store.DataRecord;
import app.log.LogManager;
import app.log.Logger;
import app.login.json.LogMessage;

public class DataResponse {

    public LogMessage message;

    public byte[] data;

    public String text;

    public ResponseStatus status;
    /** The response charset. */
    public String sessionId;

    public DataResponse() {
        this.message = null;
        this.data = null;
        this.text = null;
        // ResponseStatus is an inner class, so each instance is tied to the DataResponse that
        // creates it here.
        this.status = new ResponseStatus();
    }

    /**
     * Returns sessionId as the encoding. The constructor never assigns it, so it is null until set
     * from outside.
     */
    public String getEncoding() {
        return sessionId;
    }

    public String getText() {
        return text;
    }

    public class ResponseStatus {

        public DataRecord.ResponseType status;
        public String message;
        public Exception exception;

        public ResponseStatus() {
            this.status = DataRecord.ResponseType.INVALID;
            this.message = null;
            this.exception = null;
        }

        public void setState(DataRecord.ResponseType newStatus) {
            this.status = newStatus;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Maps ERROR and INFO to the matching response types; every other level becomes INVALID. A
         * null level throws NullPointerException from the enum switch.
         */
        public void setStateFromLevel(LogMessage.MessageLevel level) {
            switch (level) {
                case ERROR:
                    status = DataRecord.ResponseType.ERROR;
                    break;
                case INFO:
                    status = DataRecord.ResponseType.INFO;
                    break;
                default:
                    status = DataRecord.ResponseType.INVALID;
                    break;
            }
        }

        /**
         * Takes the status to update as an argument instead of acting on an instance of its own.
         */
        public static void setMessage(ResponseStatus status, String message) {
            status.message = message;
        }

        public Exception getException() {
            return exception;
        }

        public static void setException(ResponseStatus status, Exception exception) {
            status.exception = exception;
        }
    }

    public static final Logger log = LogManager.getLogger("Acme DataResponseParser");

}
