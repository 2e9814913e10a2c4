/*
 * Thrown with ApiStatus.INVALID_HANDLE, so its message reads "Invalid handle."
 */
package device.error;

public class InvalidHandleException extends ApiException {
    public InvalidHandleException() {
        super(ApiStatus.INVALID_HANDLE);
    }
}
