/*
 * Handles the callback that follows a send. A non-null ResultStatus given to the constructor means
 * the peer reported a failure; null means success. Both branches act only while the data state
 * machine is in WAIT_FOR_CALLBACK. On failure the pending record is marked unsent and the override
 * count is incremented. The handler then either resets after too many errors or sleeps for the
 * retry delay, and ends with onCallbackProcessed(false) and onResponseReceivedOrTimeout. On
 * success the override count is reset, the record is removed from the unsent cache and persisted,
 * and onCallbackProcessed reports whether the database write worked.
 */
package app.action.tasks;

import android.content.Context;
import android.database.SQLException;

import app.config.AppConfig;
import app.action.processor.DataStateMachine;
import app.action.processor.HistoryState;
import app.action.processor.SendDataErrorHandler;
import c.d.a.f.editor.ScanStatus;
import app.history.store.DataRecord;
import app.history.store.RecordManager;
import app.stdio.platform.ResultStatus;

public class UpdateSentDataTask extends ActionTask {

    private AppConfig   settings;
    /**
     * Holds the constructor arguments; the getters are synchronized on the UpdateParams instance.
     */
    private UpdateParams updateParams;

    private class UpdateParams {

        private long          retryDelay;
        private int           retryLimit;
        private ResultStatus peer;

        private UpdateParams(ResultStatus peer, int retryLimit, long retryDelay) {
            this.peer       = peer;
            this.retryLimit = retryLimit;
            this.retryDelay = retryDelay;
        }

        private synchronized final long getRetryDelay() { return this.retryDelay; }
        private synchronized final int getRetryLimit() { return this.retryLimit; }
        private synchronized final ResultStatus getPeer() { return this.peer; }

    }

    /**
     * A retryLimit of zero or less disables the error limit, so every failure only sleeps for
     * retryDelay milliseconds and retries.
     */
    public UpdateSentDataTask(Context context, ResultStatus peer, int retryLimit, long retryDelay) {
        super(context, Action.ActionType.UPDATE_SENT_DATA, Action.ResultType.FINISHED_UPDATE_SENT_DATA);
        this.settings = AppConfig.getInstance();

        this.updateParams = new UpdateParams(peer, retryLimit, retryDelay);
    }

    @Override
    public Exception doInBackground(Void... objects) {
        super.doInBackground(objects);

        SQLException error = null;

        ResultStatus peer = this.updateParams.getPeer();
        // A non-null peer status selects the failure branch.
        if (null != peer) {

            // Response wasn't OK

            LOG.debug("TAction_UpdateSentData - onError");

            // Declare which data should be accessed
            DataStateMachine dataState = this.history.getDataState();

            // *************************************************************************************
            // Reset time of data item. This will reenable it to be
            // send next time
            // *************************************************************************************
            if (dataState.getState() == DataStateMachine.DataStep.WAIT_FOR_CALLBACK) {

                // Inform state machine
                dataState.onCallbackReceived();

                // Reset the send time to mark the data item as unsent
                dataState.getPendingData().setSentTime(0L);


                SendDataErrorHandler processor = new SendDataErrorHandler(this.context, this.history);
                final int  retryLimit = this.updateParams.getRetryLimit();
                final long retryDelay = this.updateParams.getRetryDelay();
                // errorCount is the value returned by incrementOverrideCount on the handler's
                // history state, the same history this task holds.
                final int  errorCount = processor.historyState.incrementOverrideCount();

                // *************************************************************************************
                // Reset after error, if maximum reached
                // *************************************************************************************
                if (retryLimit > 0 && errorCount > retryLimit) {

                    SendDataErrorHandler.log.debug("++++++ MAXIMUM REACHED: %d of %d", errorCount, retryLimit);
                    processor.resetAfterSendError();
                    processor.historyState.getHost().setServerErrorStatus(ScanStatus.MessageCode.TOO_MANY_WRITE_ERRORS);

                } else {

                    // Wait before the data item is sent again
                    SendDataErrorHandler.log.debug("++++++ RETRY: %d of %d", errorCount, retryLimit);
                    try {
                        // Sleeps on the background thread; an interrupt ends the sleep early
                        // without notice, and the callback is still finished below.
                        Thread.sleep(retryDelay);
                    } catch (InterruptedException ignored) {
                    }
                    SendDataErrorHandler.log.debug("++++++ END OF SLEEP: %d of %d", errorCount, retryLimit);

                }

                // Finish this action
                dataState.onCallbackProcessed(false);
                // Both calls run after either the reset or the sleep, closing the callback as
                // unsuccessful.
                dataState.onResponseReceivedOrTimeout();

            }

        } else {

            // Response from peripheral was OK - update of history is in progress
            LOG.debug("TAction_UpdateSentData - onSuccess");

            DataRecord       record    = null;
            DataStateMachine dataState = this.history.getDataState();

            if (dataState.getState() == DataStateMachine.DataStep.WAIT_FOR_CALLBACK) {

                // Release state machine
                dataState.onCallbackReceived();

                record = dataState.getPendingData();
                LOG.debug("DATA (TAction_UpdateSentData): %s", record);

                HistoryState historyState = this.history;
                // Resetting on success means failure counting starts again with the next error.
                historyState.resetOverrideCount();

                // Switch to active mode
                if (this.settings.getAppMode() == AppConfig.AppMode.OFFICE) {
                    // Active mode is switched on only in office mode; other modes leave the flag
                    // as it was.
                    historyState.active = true;
                }

                // Removal is by row id; a false result is only logged.
                boolean  removed     = historyState.getUnsentData().remove(record.getRowId());
                LOG.debug("data %d removed from list: %s", record.getRowId(), removed);

            }

            // record stays null when the state was not WAIT_FOR_CALLBACK, and then no
            // onCallbackProcessed call is made in this branch.
            if (null != record) {

                try {

                    // Persists response record
                    RecordManager                         manager  = new RecordManager(this.settings.getDatabase());
                    DataRecord                            response = record;
                    // The record has already left the unsent cache; on a database failure it is
                    // not re-added, and the machine gets onCallbackProcessed(false).
                    manager.storeScanResultUpdate(response);

                    // Release data state machine
                    dataState.onCallbackProcessed(true);


                } catch (SQLException e) {
                    error = e;
                    LOG.error("DB-Error: %s", error, error.getLocalizedMessage());
                    dataState.onCallbackProcessed(false);
                }

            }
        }

        // Only the success branch can produce an error; the failure branch always returns null.
        return error;
    }
}
