/*
 * Thrown with ApiStatus.DEVICE_NOT_CONFIGURED, so its message reads "Device not configured."
 */
package device.error;

public class DeviceNotConfiguredException extends ApiException {
    public DeviceNotConfiguredException() {
        super(ApiStatus.DEVICE_NOT_CONFIGURED);
    }
}
