/*
 * Shared names for the broadcast traffic between the history client and the service. CallbackType
 * values are the actions the client-side receiver listens for, and CommandType values are the
 * actions the command receiver listens for. The EXTRA_ keys name the bundle entries that travel
 * with those broadcasts.
 */
package app.history.client;

import app.common.AppUtils;

public interface CallbackContract {
    /**
     * Read from EXTRA_CALLBACK_CLASSIFICATION on a RESPONSE_RECEIVED callback; ConnectionManager
     * uses UNHANDLED when the broadcast carries no extras.
     */
    enum CallbackStatus {
	UNHANDLED,
	REALTIME,
	HISTORY_LAST_ITEM
    }

    /**
     * CallbackReceiver registers every value here as an action, so a new value is picked up
     * without changing the filter code.
     */
    enum CallbackType {
	SERVICE_CONNECTED,
	SERVICE_DISCONNECTED,
	HISTORY_CHANGED,
	RESPONSE_RECEIVED,
	ERROR_OCCURRED,
	STDIO_EVENT;
    }

    /**
     * CommandReceiver registers every value as an action; of these, only ADD_SCANDATA reads an
     * extra (EXTRA_SCANDATA).
     */
    enum CommandType {
	START_PROCESS__SEND_SCAN_DATA,
	CANCEL_PROCESS,
	ADD_SCANDATA;
    }


    /**
     * Each key is built by AppUtils.getQualifiedName from this interface's class and the
     * constant's own name.
     */
    String EXTRA_SCANDATA = AppUtils.getQualifiedName(CallbackContract.class, "EXTRA_SCANDATA");
    String EXTRA_DBDATA = AppUtils.getQualifiedName(CallbackContract.class, "EXTRA_DBDATA");
    String EXTRA_CALLBACK_CLASSIFICATION = AppUtils.getQualifiedName(CallbackContract.class, "EXTRA_CALLBACK_CLASSIFICATION");
    String EXTRA_ERROR_NOTIFICATION = AppUtils.getQualifiedName(CallbackContract.class, "EXTRA_ERROR_NOTIFICATION");
    String EXTRA_HAS_RESPONSE = AppUtils.getQualifiedName(CallbackContract.class, "EXTRA_HAS_RESPONSE");
    String EXTRA_ERROR = AppUtils.getQualifiedName(CallbackContract.class, "EXTRA_ERROR");
    String EXTRA_STDIO_CALLBACK = AppUtils.getQualifiedName(CallbackContract.class, "EXTRA_STDIO_CALLBACK");
    String EXTRA_STDIO_STATE = AppUtils.getQualifiedName(CallbackContract.class, "EXTRA_STDIO_STATE");
}
