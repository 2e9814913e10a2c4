/*
 * A ConnectionException with reason NOT_CONNECTED and the message "Not connected", with the
 * underlying cause chained when one is given.
 */
package device.error;

public class NotConnectedException extends ConnectionException {
    public NotConnectedException(Throwable cause) {
        super(ConnectionReason.NOT_CONNECTED, cause);
    }

    public NotConnectedException() {
        super(ConnectionReason.NOT_CONNECTED);
    }
}
