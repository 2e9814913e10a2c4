/*
 * Thrown with ApiStatus.UNEXPECTED, so its message reads "Unexpected error."
 */
package device.error;

public class UnexpectedException extends ApiException {
    public UnexpectedException() {
        super(ApiStatus.UNEXPECTED);
    }
}
