package app.scan.dialog;

import app.history.store.DataRecord;
import c.d.a.f.editor.ScanStatus;

/**
 * Reports a message and its connection, busy and error flags to the view showing it.
 */
public interface MessageHandler {

	void setVisible(boolean visible);

	/**
	 * Updates the message
	 */
	void setMessage(String msg);

	/**
	 * Returns the current message.
	 */
	String getMessage();

	/**
	 * @param kind the kind to set
	 */
	void setMessageKind(MessageKind kind);

	void setError(boolean isError);

	void setConnected(boolean connected);

	void setBusy(boolean isBusy);

	/**
	 * @return the current state record.
	 */
	DataRecord getState();

	/**
	 * @return the statusData
	 */
	ScanStatus getStatus();

	/**
	 * @return the kind
	 */
	MessageKind getMessageKind();

	/**
	 * @return the isConnected
	 */
	boolean isConnected();

	/**
	 * @return the isBusy
	 */
	boolean isBusy();

	/**
	 * @return the isError
	 */
	boolean isError();

	/**
	 * The kind of a message.
	 */
	enum MessageKind {
		/**
		 * Tells a message apart as an error, a reply, or a connection state change.
		 */
		ERROR_MESSAGE, RESPONSE_MESSAGE, CONNECTION_STATUS;
	}
}
