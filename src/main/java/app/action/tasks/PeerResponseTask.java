/*
 * Reads and parses the peer's reply to the record currently in flight, then stores the outcome on
 * that record and in the database. doInBackground only goes ahead when the response state machine
 * allows a response and the host has data. It also needs the data state machine to yield a current
 * record. The raw bytes are then parsed through the request LogMessage into a DataResponse status,
 * which is copied onto the record, persisted and summarised in ResponseState for the caller. Every
 * path that reads a response ends with onResponseProcessed and resetFetchSignal on the response
 * state machine. Parse and database failures are returned as the task's exception rather than
 * thrown.
 */
package app.action.tasks;

import android.content.Context;
import android.database.SQLException;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

import app.config.AppConfig;
import app.core.main.config.AppUtils;
import app.action.processor.DataResponse;
import app.action.processor.DataStateMachine;
import app.action.processor.HistoryState;
import app.action.processor.ResponseStateMachine;
import app.history.client.CallbackContract;
import app.connections.list.AddIn;
import app.connections.list.ConnectionManager;
import c.d.a.f.editor.ScanStatus;
import c.d.a.f.editor.StdIOServiceManager;
import app.login.json.LogMessage;
import app.history.store.DataRecord;
import app.history.store.RecordManager;

public class PeerResponseTask extends ActionTask {

    /**
     * Shared configuration singleton; supplies the database for persisting the record and the
     * auto-connect flag cleared on an ERROR response.
     */
    private AppConfig settings;

    /**
     * Holds the constructor arguments: the response timeout, the session id and the LogMessage
     * used to parse the reply.
     */
    private PeerRequestParams params;
    /**
     * Outcome snapshot that other code reads after the task has run; its setters are private, so
     * only this task writes it.
     */
    public ResponseState     state;

    /**
     * Every accessor is synchronized on the ResponseState instance, so a reader on another thread
     * sees the values written by the background thread.
     */
    public class ResponseState {

        private DataRecord                response = null;
        /**
         * Stays UNHANDLED unless a response is stored while the unsent list is empty; then it
         * becomes REALTIME or HISTORY_LAST_ITEM depending on the timeout check.
         */
        private CallbackContract.CallbackStatus requestType = CallbackContract.CallbackStatus.UNHANDLED;
        /**
         * Written only on an ERROR response: true when incrementHistoryCount returns at most 1,
         * false for later errors before an INFO response resets the count.
         */
        private boolean                   hasResponse = false;
        /**
         * Set to true only on an INFO response that arrives while the history count is above zero,
         * just before that count is reset.
         */
        private boolean                   processed = false;

        public ResponseState() {
        }

        // Accessors
        public synchronized DataRecord getResponse() { return this.response; }
        public synchronized boolean isHasResponse() { return this.hasResponse; }
        public synchronized boolean isProcessed() { return this.processed; }

        // Modifiers
        private synchronized void setResponse(DataRecord response) { this.response = response; }
        private synchronized void setHasResponse(boolean hasResponse) { this.hasResponse = hasResponse; }
        private synchronized void setProcessed(boolean processed) { this.processed = processed; }


        public synchronized CallbackContract.CallbackStatus getRequestType() { return this.requestType; }

        private synchronized void setRequestType(CallbackContract.CallbackStatus type) {
            this.requestType = type;
        }

    }

    /**
     * The timeout is compared against the difference of two millisecond timestamps, received time
     * minus scan time, so it is treated as milliseconds.
     */
    public PeerResponseTask(Context context, long timeout, String sessionId, LogMessage request) {
        super(context, Action.ActionType.PROCESS_PEER_RESPONSE, Action.ResultType.FINISHED_PROCESS_PEER_RESPONSE);

        this.settings = AppConfig.getInstance();

        this.params = new PeerRequestParams(timeout, sessionId, request);
        this.state  = new ResponseState();
    }

    @Override
    public Exception doInBackground(Void... objs) {
        super.doInBackground(objs);


        // Fetch the record whose response is expected
        DataRecord record = null;
        HistoryState       historyState    = this.history;
        ResponseStateMachine responseState = historyState.getResponseState();
        StdIOServiceManager host           = historyState.getHost();

        // History data state machine
        DataStateMachine dataState = this.history.getDataState();

        Exception error = null;

        // If this gate refuses, record stays null and the whole method does nothing but return
        // null; neither onResponseAvailable nor onNoResponseAvailable is called.
        if (responseState.tryIsResponseAvailable()) {

            if (host.hasAvailableData()) {
                // A non-null result from awaitData only confirms data is ready; the record itself
                // is then taken from getCurrentData.
                boolean            validFuture = (dataState.awaitData() != null);
                if (validFuture) {
                    record = dataState.getCurrentData();
                    responseState.onResponseAvailable(record);

                } else {
                    // Both refusal paths report onNoResponseAvailable and leave record null, so no
                    // bytes are read from the host.
                    responseState.onNoResponseAvailable();
                }
            } else {
                responseState.onNoResponseAvailable();
            }

        }

        // Response received...
        if (null != record) {

            // The host is read only after a record has been confirmed, so unread bytes stay with
            // the host when no record is pending.
            final byte[] data = host.readData();

            responseState.onResponseReceived();

            // **************** parse the peer's response
            final DataResponse dataResponse = new DataResponse();
            // The request message supplied to the constructor is the parser; when it is null, the
            // raw bytes are treated as plain response text below.
            dataResponse.message = this.params.request;
            dataResponse.data = data;
            dataResponse.sessionId = this.params.getSessionId();

            final LogMessage message = dataResponse.message;
            final byte[] payload = dataResponse.data;
            try {
                if (message == null) {
                    // Without a message to parse, the raw data is the response text
                    dataResponse.status.setState(DataRecord.ResponseType.INFO);
                    DataResponse.ResponseStatus.setMessage(dataResponse.status, new String(payload, dataResponse.getEncoding()));
                } else {
                    // A non-empty parse error becomes an IllegalStateException on the status,
                    // which skips the status mapping and makes the task return that exception.
                    message.parseBytesWithCharset(payload, 0, payload.length, dataResponse.getEncoding());
                    String parseError = message.getErrorMessage();
                    if (!TextUtils.isEmpty(parseError)) {
                        DataResponse.ResponseStatus.setException(dataResponse.status, new IllegalStateException(parseError));
                    }
                    if (dataResponse.status.getException() == null) {
                        // The result level from the parsed message decides the record status; only
                        // INFO and ERROR go on to replace the add-in registry with the message's
                        // connections.
                        dataResponse.status.setStateFromLevel(message.resultType);
                        DataRecord.ResponseType type = dataResponse.status.status;
                        // Only INFO and ERROR carry a usable message and add-in list; any other
                        // status is logged and leaves the message unset while still being saved
                        // below.
                        if (type != DataRecord.ResponseType.INFO && type != DataRecord.ResponseType.ERROR) {
                            DataResponse.log.error("Internal Error: Unhandled result type.");
                        } else {
                            List<AddIn> addIns = message.connections;
                            ConnectionManager.getInstance().registry.replaceAll(addIns, false);
                            DataResponse.ResponseStatus.setMessage(dataResponse.status, message.data);
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // An unsupported encoding from decoding or parsing is stored as the status
                // exception, so the record is neither updated nor persisted.
                DataResponse.log.error("Internal Error: %s", e, e.getLocalizedMessage());
                DataResponse.ResponseStatus.setException(dataResponse.status, e);
            }

            final DataResponse.ResponseStatus callback = dataResponse.status;
            // A non-null error here selects the final else branch, which only releases the
            // response state machine.
            error = callback.getException();

            // **************** callback is written to the database
            if (null == error) {
                // Set timestamp
                final long tsResponse = System.currentTimeMillis();

                LOG.info("===========================================");
                LOG.info("Response: %s", callback.getMessage());
                LOG.info("===========================================");

                // Resubmit unsent data after an error response
                boolean resendUnsentData = callback.status == DataRecord.ResponseType.ERROR;

                // ****************  update record status
                record.setReceivedTime(tsResponse);
                record.setResponse(callback.getMessage());

                record.status = callback.status;

                // ****************  resubmit data


                if (resendUnsentData) {

                    // Set send time to zero in order to mark as unsent
                    record.setSentTime(0L);
                }

                // **************** handle empty unsent data list
                final boolean isEmpty = historyState.getUnsentData().size() == 0;
                LOG.info("Response Info: --- unsent data list empty? --> %s", isEmpty);

                if (isEmpty) {

                    // *******  check if expected response has arrived in time
                    final long diff       = record.getReceivedTime() - record.getScanTime();
                    final boolean timeOke = diff < this.params.timeout;

                    LOG.info("Response Info: --- time limit ok? --> %s", timeOke);

                    if (timeOke) {

                        this.state.setRequestType(CallbackContract.CallbackStatus.REALTIME);

                    } else {

                        this.state.setRequestType(CallbackContract.CallbackStatus.HISTORY_LAST_ITEM);

                    }

                }

                if (resendUnsentData) {

                    //**************** put failed data into unsent data list
                    historyState.getUnsentData().add(record);

                }

                historyState.active = false;


                // ****************  update response record status
                this.state.setResponse(record);

                // ****************  process data response
                if (null != this.state.getResponse()) {



                    try {

                        // Persists response record
                        final RecordManager manager = new RecordManager(this.settings.getDatabase());
                        LOG.debug("++++ DATA (TAction_ReadPeerResponse): %s", record);
                        DataRecord                            response = record;
                        // A database failure replaces error with the SQLException, but the state
                        // machine release and the status reporting below still run.
                        manager.insertRecord(response, !AppUtils.isPositive(response.getSentTime()));

                    } catch (SQLException e) {

                        LOG.error("DB-Error: %s", e, e.getLocalizedMessage());
                        error = e;

                    }

                    // RELEASE RESPONSE STATE MANAGER
                    responseState.onResponseProcessed();

                    // REPORTING THE ACTION RESULT
                    if (callback.status == DataRecord.ResponseType.INFO) {

                        if (historyState.getHistoryCount() > 0) {
                            this.state.setProcessed(true);
                        }
                        // The history count is reset on every INFO response, so the ERROR branch's
                        // count starts again from the next error.
                        historyState.resetHistoryCount();
                        historyState.getHost().setReadyStatus(ScanStatus.MessageCode.INFO_CONNECTION_ESTABLISHED);

                    } else if (callback.status == DataRecord.ResponseType.ERROR) {

                        // On ERROR the host stops notifying the history state, auto-connect is
                        // switched off and the add-in error status is shown before the count is
                        // incremented.
                        historyState.getHost().detachListener(historyState);

                        this.settings.setAutoConnect(false);
                        historyState.getHost().setAddinErrorStatus(ScanStatus.MessageCode.ERR_NO_ADDIN_CONNECTION);

                        final int attempts = historyState.incrementHistoryCount();
                        this.state.setHasResponse(attempts <= 1);

                    }

                }
                // Once the effective response is set, release the fetch signal
                responseState.resetFetchSignal();
            } else {
                // A failed parse still releases the response state and the fetch signal
                responseState.onResponseProcessed();
                responseState.resetFetchSignal();
            }
        }
        // Null when no record was pending or when parsing and persisting both succeeded.
        return error;
    }

    /**
     * Holds the per-task arguments; only the session id has an accessor, while timeout and request
     * are read directly by the enclosing task.
     */
    private class PeerRequestParams {

        private long      timeout;
        private String    sessionId;
        private LogMessage request;

        private PeerRequestParams(long timeout, String sessionId, LogMessage request) {
            this.timeout   = timeout;
            this.sessionId = sessionId;
            this.request   = request;
        }

        private final synchronized String getSessionId() { return this.sessionId; }

    }

}
