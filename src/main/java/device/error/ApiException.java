/*
 * An exception carrying an ApiStatus whose readable text becomes the message; the subclasses each
 * fix one status for a common failure.
 */
package device.error;

public class ApiException extends Exception {
    public enum ApiStatus {
        OK,
        SERVICE_NOT_CONNECTED,
        INVALID_HANDLE,
        DEVICE_NOT_CONFIGURED,
        DEVICE_NOT_STARTED,
        DEVICE_NOT_STOPPED,
        NO_CLIENT_CONNECTED,
        UNEXPECTED;

        @Override
        public String toString() {
            // Each constant has its own text; the final return is reached only by a constant the
            // switch does not list.
            switch (this) {
                case OK:
                    return "Success.";
                case SERVICE_NOT_CONNECTED:
                    return "Service not connected.";
                case INVALID_HANDLE:
                    return "Invalid handle.";
                case DEVICE_NOT_CONFIGURED:
                    return "Device not configured.";
                case DEVICE_NOT_STARTED:
                    return "Device not started.";
                case DEVICE_NOT_STOPPED:
                    return "Device not stopped.";
                case NO_CLIENT_CONNECTED:
                    return "No client connected.";
                case UNEXPECTED:
                    return "Unexpected error.";
            }
            return "Unknown error";
        }
    }

    /**
     * Kept alongside the message so callers can branch on the status; DataSourceException uses its
     * ordinal as an error code.
     */
    public ApiStatus status;

    public ApiException(ApiStatus status) {
        super(status.toString());

        this.status = status;
    }
}
