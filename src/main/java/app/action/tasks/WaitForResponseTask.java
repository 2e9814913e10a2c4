/*
 * Waits for the peer's response to the data record currently held by the data state machine. If
 * waitForResponse reports a response within the timeout, the task waits up to 10000 ms more on the
 * fetch signal that PeerResponseTask resets after handling the response. If no response arrives,
 * active mode is left. When the configuration requires history responses, the record is also
 * requeued as unsent and persisted, the send error handler is reset and RESPONSE_TIMEOUT_EXPIRED
 * is reported. onResponseReceivedOrTimeout ends every run, including one with no current record.
 */
package app.action.tasks;

import android.content.Context;
import android.database.SQLException;

import java.util.concurrent.TimeUnit;

import app.config.AppConfig;
import app.action.processor.DataStateMachine;
import app.action.processor.HistoryState;
import app.action.processor.ResponseStateMachine;
import app.action.processor.SendDataErrorHandler;
import c.d.a.f.editor.ScanStatus;
import app.history.store.DataRecord;
import app.history.store.RecordManager;

public class WaitForResponseTask extends ActionTask {

    private AppConfig    settings;
    private WaitParams waitParams;
    private class WaitParams {

        /**
         * Passed unchanged to waitForResponse as the response wait limit.
         */
        private long timeout;

        private WaitParams(long timeout) {
            this.timeout = timeout;
        }

        private final synchronized long getTimeout() { return this.timeout; }

    }

    public WaitForResponseTask(Context context, long timeout) {
        super(context, Action.ActionType.WAIT_FOR_RESPONSE, Action.ResultType.FINISHED_WAIT_FOR_RESPONSE);
        this.settings = AppConfig.getInstance();

        this.waitParams = new WaitParams(timeout);
    }

    @Override
    public void cancelAction() {
        cancel(true);
    }
    @Override
    public Exception doInBackground(Void... objs) {
        super.doInBackground(objs);

        // If there is a record which is not marked as sent, wait for a response
        SQLException error        = null;
        HistoryState       historyState  = this.history;

        DataStateMachine dataState     = historyState.getDataState();
        // With no current record the task skips the wait and only reports
        // onResponseReceivedOrTimeout.
        DataRecord       record        = dataState.getCurrentData();

        if (record != null) {

            LOG.debug("++++ DATA (TAction_WaitForResponse): %s", record);

            // Wait for the peer's response
            ResponseStateMachine responseState = historyState.getResponseState();
            boolean              responseIn    = responseState.waitForResponse(this.waitParams.getTimeout());

            // If a response is pending
            if (responseIn) {

                LOG.debug("++++ RESPONSE RECEIVED (TAction_WaitForResponse)");

                // Wait for state machine to process response
                try {
                    // The result of tryAcquire is ignored, and an interrupt is swallowed; after at
                    // most 10000 ms the task goes on whether or not the signal was obtained.
                    responseState.fetchSignal.tryAcquire(10000L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored){
                }

            }
            else {

                LOG.debug("++++ NO RESPONSE RECEIVED (TAction_WaitForResponse)");

                // Leave active mode
                historyState.active = false;

                // Without this setting a timed-out record is left unchanged apart from active mode
                // being switched off.
                final boolean isHistoryRequired = this.settings.isHistoryResponseRequired();
                if (isHistoryRequired) {

                    // Set send time to zero indicating that this record is unsent
                    final long unsentFlag = 0L;
                    record.setSentTime(unsentFlag);

                    // Put the record back into the unsent data list
                    historyState.getUnsentData().add(record);

                    try {
                        new RecordManager(this.settings.getDatabase()).storeScanResultUpdate(record);
                    } catch (SQLException e) {

                        LOG.error("DB-Error: %s", e, e.getLocalizedMessage());
                        // A database failure is returned, but the reset and the timeout status
                        // below still run.
                        error = e;

                    }

                    // Reset after response has timed out
                    SendDataErrorHandler processor = new SendDataErrorHandler(this.context, historyState);
                    processor.resetAfterSendError();

                    // Report the expired response timeout
                    processor.historyState.getHost().setServerErrorStatus(ScanStatus.MessageCode.RESPONSE_TIMEOUT_EXPIRED);

                }

            }

        }

        // Runs on every path, so the data state machine always leaves its waiting step when this
        // task finishes.
        dataState.onResponseReceivedOrTimeout();

        return error;
    }
}
