/*
 * Thrown with ApiStatus.DEVICE_NOT_STOPPED, so its message reads "Device not stopped."
 */
package device.error;

public class DeviceNotStoppedException extends ApiException {
    public DeviceNotStoppedException() {
        super(ApiStatus.DEVICE_NOT_STOPPED);
    }
}
