/*
 * Thrown with ApiStatus.DEVICE_NOT_STARTED, so its message reads "Device not started."
 */
package device.error;

public class DeviceNotStartedException extends ApiException {
    public DeviceNotStartedException() {
        super(ApiStatus.DEVICE_NOT_STARTED);
    }
}
