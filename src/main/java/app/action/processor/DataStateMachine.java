package app.action.processor;

import app.history.store.DataRecord;
import app.log.Logger;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Tracks one outgoing record through WAIT_FOR_DATA, CHECK_FOR_DATA, SEND_DATA, WAIT_FOR_CALLBACK,
 * PROCESS_CALLBACK and WAIT_FOR_RESPONSE; transitions throw IllegalStateException from any other
 * starting state.
 */
public class DataStateMachine {

    /** Released when a valid callback has been processed; awaited in {@link #awaitData()}. */
    public Semaphore dataSignal;

    /** The record being sent; set in onDataAvailable and cleared when the send ends. */
    public DataRecord pendingData;

    /** The last record whose callback was processed as valid. */
    public DataRecord currentData;

    public DataStep state;

    public DataStateMachine() {
        this.dataSignal = new Semaphore(0);
        this.state = DataStep.WAIT_FOR_DATA;
        this.pendingData = null;
    }

    /** Notify that a callback has been processed. */
    public synchronized void onCallbackProcessed(boolean isValid) {
        if (getState() != DataStep.PROCESS_CALLBACK) {
            throw new IllegalStateException(String.format("Internal Error: updateState_CallbackProcessed --> invalid ancestor state: %s", getState()));
        }

        // Both valid and invalid callbacks move on to WAIT_FOR_RESPONSE; only valid ones publish
        // the record and signal awaitData.
        final DataStep newState = DataStep.WAIT_FOR_RESPONSE;

        log.warn("+++ updateState_CallbackProcessed: from %s to %s", getState(), newState);

        setState(newState);
        if (isValid) {
            // Must run before setPendingData(null) below, otherwise currentData would be set to
            // null.
            setCurrentData(getPendingData());
            // Draining first leaves exactly one permit, so repeated valid callbacks wake at most
            // one awaitData call.
            dataSignal.drainPermits();              // make sure Semaphore has expected state!
            dataSignal.release();
        }
        setPendingData(null);
    }

    /** @return the currently pending DataRecord, or null, if there is none. */
    public synchronized DataRecord getPendingData() {
        return pendingData;
    }

    /** Notify that an historyRecord is available for sending. */
    public synchronized void onDataAvailable(final DataRecord record) {
        // Checked before the state so a null record never leaves the machine in SEND_DATA with no
        // pending data.
        if (record == null) {
            throw new NullPointerException("Internal Error: updateState_DataAvailable --> data may not be null");
        }
        if (getState() != DataStep.CHECK_FOR_DATA) {
            throw new IllegalStateException(String.format("Internal Error: updateState_DataAvailable --> invalid ancestor state: %s", getState()));
        }

        final DataStep newState = DataStep.SEND_DATA;

        log.warn("+++ updateState_DataAvailable: from %s to %s", getState(), newState);

        setState(newState);
        setPendingData(record);
    }

    public synchronized DataStep getState() {
        return state;
    }

    /**
     * Checks whether new data may be handled.<br>
     * If no record is being processed, the state changes to CHECK_FOR_DATA.
     * @return true, if the state changed to CHECK_FOR_DATA, false if another record is still being processed.
     */
    public synchronized boolean tryIsDataAvailable() {
        // Blocked in every state after WAIT_FOR_DATA, including WAIT_FOR_RESPONSE, until
        // onResponseReceivedOrTimeout or an error path returns to WAIT_FOR_DATA.
        boolean blocked = DataStep.isPastWaitForData(getState());
        if (blocked) {
            log.warn("+++ tryIsDataAvailable: LOCKED (state= %s)", getState());
        } else {
            setState(DataStep.CHECK_FOR_DATA);
            log.warn("+++ tryIsDataAvailable: state=%s", getState());
        }

        return !blocked;
    }

    /** Notify that a callback has been received successfully. */
    public synchronized void onCallbackReceived() {
        if (getState() != DataStep.WAIT_FOR_CALLBACK) {
            throw new IllegalStateException(String.format("Internal Error: updateState_CallbackReceived --> invalid ancestor state: %s", getState()));
        }

        final DataStep newState = DataStep.PROCESS_CALLBACK;

        log.warn("+++ updateState_CallbackReceived: from %s to %s", getState(), newState);

        setState(newState);
    }

    /** Notify that a historyRecord has been sent successfully. */
    public synchronized void onDataSent() {
        if (getState() != DataStep.SEND_DATA) {
            throw new IllegalStateException(String.format("Internal Error: updateState_DataSent --> invalid ancestor state: %s", getState()));
        }

        final DataStep newState = DataStep.WAIT_FOR_CALLBACK;

        log.warn("+++ updateState_DataSent: from %s to %s", getState(), newState);

        setState(newState);
    }

    /** Notify that sending has failed. */
    public synchronized void onErrorOnSend() {
        DataStep state = getState();
        // A send may fail either before sending completes or while waiting for the callback; both
        // return to WAIT_FOR_DATA and drop the pending record.
        if ((state != DataStep.SEND_DATA) && (state != DataStep.WAIT_FOR_CALLBACK)) {
            throw new IllegalStateException(String.format("Internal Error: updateState_ErrorOnSend --> invalid ancestor state: %s", getState()));
        }

        final DataStep newState = DataStep.WAIT_FOR_DATA;

        log.warn("+++ updateState_ErrorOnSend: from %s to %s", getState(), newState);

        setState(newState);
        setPendingData(null);
    }

    /** This must be notified, if it has been determined that no data should be processed. */
    public synchronized void onNoDataAvailable() {
        if (getState() != DataStep.CHECK_FOR_DATA) {
            throw new IllegalStateException(String.format("Internal Error: updateState_NoDataAvailable --> invalid ancestor state: %s", getState()));
        }

        final DataStep newState = DataStep.WAIT_FOR_DATA;

        log.warn("+++ updateState_NoDataAvailable: from %s to %s", getState(), newState);

        setState(newState);
        setPendingData(null);
    }

    /** Notify that either a response has been received or the timeout has been exceeded. */
    public synchronized void onResponseReceivedOrTimeout() {
        if (getState() != DataStep.WAIT_FOR_RESPONSE) {
            throw new IllegalStateException(String.format("Internal Error: updateState_ResponseReceivedOrTimeout --> invalid ancestor state: %s", getState()));
        }

        final DataStep newState = DataStep.WAIT_FOR_DATA;

        log.warn("+++ updateState_ResponseReceivedOrTimeout: from %s to %s", getState(), newState);

        // pendingData was already cleared in onCallbackProcessed, so only the state changes here.
        setState(newState);
    }

    /** Sets the current DataRecord. */
    public final synchronized void setCurrentData(final DataRecord record) {
        this.currentData = record;
    }

    /** @return the current DataRecord. */
    public synchronized DataRecord getCurrentData() {
        return currentData;
    }

    /**
     * Waits up to 10 seconds (10 * 1000 ms) for a valid callback; returns null on timeout or
     * interrupt, otherwise the record stored as currentData.
     */
    public DataRecord awaitData() {
        DataRecord result = null;

        try {
            boolean ok = dataSignal.tryAcquire(10 * 1000, TimeUnit.MILLISECONDS);
            if (ok) {
                result = getCurrentData();
            }
        } catch (InterruptedException e) { /* no code required */ }

        return result;
    }

    public final synchronized void setState(DataStep newState) {
        state = newState;
    }

    public final synchronized void setPendingData(final DataRecord pendingData) {
        this.pendingData = pendingData;
    }

    /** Possible values for the data state. */
    public enum DataStep {

        /**
         * isPastWaitForData relies on WAIT_FOR_DATA having the lowest ordinal, so new steps must
         * go after it.
         */
        WAIT_FOR_DATA           ,      // DO NOT CHANGE ORDER   ( used in comparisons: isPastWaitForData() )
        CHECK_FOR_DATA          ,
        SEND_DATA               ,
        WAIT_FOR_CALLBACK       ,
        PROCESS_CALLBACK        ,
        WAIT_FOR_RESPONSE       ,
        ;

        public static boolean isPastWaitForData(DataStep state) {
            return (state.ordinal() > WAIT_FOR_DATA.ordinal());
        }

    }

    public static final Logger log = HistoryState.log;

}
