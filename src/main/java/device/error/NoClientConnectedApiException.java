/*
 * Thrown with ApiStatus.NO_CLIENT_CONNECTED, so its message reads "No client connected."
 */
package device.error;

public class NoClientConnectedApiException extends ApiException {
    public NoClientConnectedApiException() {
        super(ApiStatus.NO_CLIENT_CONNECTED);
    }
}
