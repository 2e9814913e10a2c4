/*
 * A ConnectionException with reason NO_CLIENT_CONNECTED and the message "No client connected".
 */
package device.error;

public class NoClientConnectionException extends ConnectionException {
    public NoClientConnectionException() {
        super(ConnectionReason.NO_CLIENT_CONNECTED);
    }
}
