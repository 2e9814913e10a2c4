/*
 * Describes a network failure as a ConnectionReason with readable text, built either directly or
 * by classifying a caught IOException in fromIOException. The classifier checks the exception type
 * first. For socket errors it then checks the errno carried by an ErrnoException cause on API 21
 * and above, then the message, and finally falls back to host-unreachable or a generic failure.
 * DataSourceException later folds the reason's ordinal into its flags.
 */
package device.error;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public class ConnectionException extends Exception {
    public enum ConnectionReason {
        FAILED,
        TIMEOUT,
        NET_UNREACH,
        HOST_UNREACH,
        CONN_CLOSED,
        CONN_ABORTED,
        CONN_REFUSED,
        AUTH_FAILED,
        SSL_FAILED,
        NOT_CONNECTED,
        NO_CLIENT_CONNECTED,
        IO_ERROR,
        INVALID_CHARSET,
        INVALID_CONTENT_TYPE;

        @Override
        public String toString() {
            // Constants without a case here fall through to the closing "Unknown error".
            switch (this) {
                case FAILED:
                    return "Unspecified error";
                case TIMEOUT:
                    return "Timeout";
                case NET_UNREACH:
                    return "Network unreachable";
                case HOST_UNREACH:
                    return "Host unreachable";
                case CONN_CLOSED:
                    return "Connection closed";
                case CONN_ABORTED:
                    return "Connection aborted";
                case CONN_REFUSED:
                    return "Connection refused";
                case AUTH_FAILED:
                    return "Authentication failed";
                case SSL_FAILED:
                    return "SSL failed";
                case NOT_CONNECTED:
                    return "Not connected";
                case NO_CLIENT_CONNECTED:
                    return "No client connected";
                case IO_ERROR:
                    return "IO error";
                case INVALID_CHARSET:
                    return "Invalid charset";
            }
            return "Unknown error";
        }
    }

    /**
     * Set by every constructor; the Throwable-only constructor uses FAILED.
     */
    public ConnectionReason reason;

    public ConnectionException(ConnectionReason reason, Throwable cause) {
        super(reason.toString(), cause);

        this.reason = reason;
    }

    public ConnectionException(ConnectionReason reason) {
        super(reason.toString());

        this.reason = reason;
    }

    /**
     * The message is the given throwable's own message, or "Unspecified error" when the throwable
     * or its message is null. The chained cause is that throwable's cause, not the throwable
     * itself, so a null argument yields no cause.
     */
    public ConnectionException(Throwable cause) {
        super((cause != null && cause.getMessage() != null) ? cause.getMessage() : ConnectionReason.FAILED.toString(),
                cause != null ? cause.getCause() : null);

        this.reason = ConnectionReason.FAILED;
    }

    public static ConnectionException fromIOException(IOException ioException) {
        // Starts null, but every branch below assigns it, so the method never returns null.
        ConnectionException res = null;

        if (ioException instanceof UnknownHostException) {
            res = new ConnectionException(ConnectionReason.HOST_UNREACH, ioException);
        } else if (ioException instanceof SocketException) {
            SocketException socketException = (SocketException) ioException;
            // Zero means no errno was found, which sends control to the message check below.
            int errno = 0;

            Throwable cause = socketException.getCause();
            // ErrnoException exists only from API 21, so older versions keep errno at zero.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && cause instanceof ErrnoException) {
                    errno = ((ErrnoException)cause).errno;
                }
            }

            if (errno != 0) {
                // Any errno not listed here leaves res null, and the fallback below handles it.
                if (errno == OsConstants.ENETUNREACH) {
                    res = new ConnectionException(ConnectionReason.NET_UNREACH, socketException);
                } else if (errno == OsConstants.ETIMEDOUT) {
                    res = new ConnectionException(ConnectionReason.TIMEOUT, socketException);
                } else if (errno == OsConstants.ECONNABORTED) {
                    res = new ConnectionException(ConnectionReason.CONN_ABORTED, socketException);
                } else if (errno == OsConstants.ECONNRESET) {
                    // A reset connection is reported as aborted as well.
                    res = new ConnectionException(ConnectionReason.CONN_ABORTED, socketException);
                } else if (errno == OsConstants.ECONNREFUSED) {
                    res = new ConnectionException(ConnectionReason.CONN_REFUSED, socketException);
                }
            }
            else {
                String message = socketException.getMessage();
                // Only reached without an errno, for example below API 21: a message containing
                // "unreachable" past its first character maps to NET_UNREACH.
                if (message != null && message.indexOf("unreachable") > 0) {
                    res = new ConnectionException(ConnectionReason.NET_UNREACH, socketException);
                }
            }

            // ConnectException, a SocketException subclass, becomes HOST_UNREACH; any other
            // unclassified socket error becomes FAILED, with its message and its own cause
            // chained.
            if (res == null)
                if (socketException instanceof ConnectException)
                    res = new ConnectionException(ConnectionReason.HOST_UNREACH, socketException);
                else
                    res = new ConnectionException(socketException);
        } else if (ioException instanceof SocketTimeoutException) {
            // SocketTimeoutException is not a SocketException, so it is classified here rather
            // than in the branch above.
            res = new ConnectionException(ConnectionReason.TIMEOUT, ioException);
        } else if (ioException instanceof SSLException) {
            res = new ConnectionException(ConnectionReason.SSL_FAILED, ioException);
        } else {
            // Any other IOException, including a null argument, becomes IO_ERROR.
            res = new ConnectionException(ConnectionReason.IO_ERROR, ioException);
        }

        return res;
    }
}
