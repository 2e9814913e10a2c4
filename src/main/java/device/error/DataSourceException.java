/*
 * Wraps the other device error types in a StatusException whose flags hold a category in bits 8 to
 * 11 and the source enum's ordinal in the low bits. The categories are 0 for ErrorSource, 256 for
 * ApiException, 512 for ResultException and 768 for ConnectionException. The ConnectionException
 * form also records which DataSourceOperation failed.
 */
package device.error;

public class DataSourceException extends StatusException {
    public enum DataSourceOperation {
        DS_OPEN,
        DS_CLOSE,
        DS_READ,
        DS_WRITE,
        DS_KILL_CLIENT,
        DS_INTERNAL;

        @Override
        public String toString() {
            switch (this) {
                case DS_OPEN:
                    return "Open";
                case DS_CLOSE:
                    return "Close";
                case DS_READ:
                    return "Read";
                case DS_WRITE:
                    return "Write";
                case DS_KILL_CLIENT:
                    return "Kill client";
                case DS_INTERNAL:
                    return "Internal call";
            }
            return "Unknown";
        }
    }

    public enum ErrorSource {
        OK,
        MAX_CONNECTION_ATTEMPTS,
        API_ERROR,
        ADAPTER_ERROR,
        DATASOURCE_ERROR;

        @Override
        public String toString() {
            switch (this) {
                case OK:
                    return "Success";
                case MAX_CONNECTION_ATTEMPTS:
                    return "Max connection attempts";
                case API_ERROR:
                    return "API method execution error";
                case ADAPTER_ERROR:
                    return "Adapter error";
                case DATASOURCE_ERROR:
                    return "Datasource error";
            }
            return "Unknown error";
        }
    }

    /**
     * Set only by the ConnectionException constructor; null for the other constructors.
     */
    public DataSourceOperation operation;

    public DataSourceException(ErrorSource errorSource) {
        // Example: MAX_CONNECTION_ATTEMPTS has ordinal 1, so flags is 0 | 1 = 1, and
        // StatusException.extractCategory returns 0.
        super(0, errorSource.ordinal(), errorSource.toString(), null);
    }

    public DataSourceException(ResultException resultException) {
        super(512, resultException.result.ordinal(), resultException.result.toString(), resultException.getCause());
    }

    public DataSourceException(ApiException apiException) {
        // Example: an InvalidHandleException has status ordinal 2, giving flags 256 | 2 = 258,
        // from which extractCategory recovers 256.
        super(256, apiException.status.ordinal(), apiException.getMessage(), apiException.getCause());
    }

    public DataSourceException(ConnectionException connectionException, DataSourceOperation operation) {
        // The chained cause is the connection exception's own cause, not the connection exception
        // itself.
        super(768, connectionException.reason.ordinal(), connectionException.getMessage(), connectionException.getCause());

        this.operation = operation;
    }
}
