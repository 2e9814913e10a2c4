/*
 * Checked exception thrown by HistoryServiceConnector when a call needs a CONNECTED state.
 */
package app.history.client;

public class ConnectionException extends Exception {

    public ConnectionException(String message) {
	super(message);
    }
}
