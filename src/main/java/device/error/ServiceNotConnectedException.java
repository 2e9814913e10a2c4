/*
 * Thrown with ApiStatus.SERVICE_NOT_CONNECTED, so its message reads "Service not connected."
 */
package device.error;

public class ServiceNotConnectedException extends ApiException {
    public ServiceNotConnectedException() {
        super(ApiStatus.SERVICE_NOT_CONNECTED);
    }
}
