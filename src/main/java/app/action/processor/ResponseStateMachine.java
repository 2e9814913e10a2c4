package app.action.processor;

import app.history.store.DataRecord;
import app.log.Logger;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Tracks one response at a time through WAIT_FOR_RESPONSE, CHECK_FOR_RESPONSE, FETCH_RESPONSE and
 * PROCESS_RESPONSE; each transition method throws IllegalStateException unless it starts from its
 * one expected state.
 */
public class ResponseStateMachine {

    public Semaphore fetchSignal;
    public Semaphore responseSignal;
    public ResponseStep state;

    public ResponseStateMachine() {
        this.state              = ResponseStep.WAIT_FOR_RESPONSE;
        this.responseSignal     = new Semaphore(0);
        this.fetchSignal        = new Semaphore(0);
    }

    /**
     * Waits until the current response has been processed (see {@link #onResponseProcessed()}).
     * @param timeoutMs         time to wait for a response [milliseconds]
     * @return true if the response was processed in time, false otherwise.
     */
    public boolean waitForResponse(long timeoutMs) {
        boolean result = false;

        try {
            // An interrupt is swallowed and reported as false, the same as a timeout, and the
            // thread's interrupt flag is not restored.
            result = responseSignal.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) { /* no code required */ }

        return result;
    }

    /**
     * Notify that a response is available.
     * @param record  the response.<br>
     *                record may be <em>null</em>.<br>
     */
    public synchronized void onResponseAvailable(final DataRecord record) {
        if (getState() != ResponseStep.CHECK_FOR_RESPONSE) {
            throw new IllegalStateException(String.format("Internal Error: updateState_ResponseAvailable --> invalid ancestor state: %s", getState()));
        }
        log.warn("+++ updateState_ResponseAvailable: from %s to %s", getState(), ResponseStep.FETCH_RESPONSE);
        attachResponse(record);
        setState(ResponseStep.FETCH_RESPONSE);
    }

    /**
     * Checks whether a new response may be handled.<br>
     * If no response is being handled, the state changes to CHECK_FOR_RESPONSE.
     * @return true, if the state changed to CHECK_FOR_RESPONSE, false if another response is still pending.
     */
    public synchronized boolean tryIsResponseAvailable() {
        // Any state declared after WAIT_FOR_RESPONSE counts as busy, so the enum order below
        // decides what blocks a new check.
        boolean blocked = state.ordinal() > ResponseStep.WAIT_FOR_RESPONSE.ordinal();

        if (blocked) {
            log.warn("+++ tryIsResponseAvailable: LOCKED (state= %s)", getState());
        } else {
            // Only one caller can win this step: later calls see CHECK_FOR_RESPONSE and are
            // blocked until onNoResponseAvailable or onResponseProcessed returns to
            // WAIT_FOR_RESPONSE.
            setState(ResponseStep.CHECK_FOR_RESPONSE);
            log.warn("+++ tryIsResponseAvailable: state=%s", getState());
        }

        return !blocked;
    }

    /**
     * Notify that <em>no</em> Response for a pending action exists.
     */
    public synchronized void onNoResponseAvailable() {
        if (getState() != ResponseStep.CHECK_FOR_RESPONSE) {
            throw new IllegalStateException(String.format("Internal Error: updateState_NoResponseAvailable --> invalid ancestor state: %s", getState()));
        }

        log.warn("+++ updateState_NoResponseAvailable: from %s to %s", getState(), ResponseStep.WAIT_FOR_RESPONSE);
        setState(ResponseStep.WAIT_FOR_RESPONSE);
        attachResponse(null);
    }

    /** Notify that the current response has been processed. */
    public synchronized void onResponseProcessed() {
        if (getState() != ResponseStep.PROCESS_RESPONSE) {
            throw new IllegalStateException(String.format("Internal Error: updateState_ResponseProcessed --> invalid ancestor state: %s", getState()));
        }

        log.warn("+++ updateState_ResponseProcessed: from %s to %s", getState(), ResponseStep.WAIT_FOR_RESPONSE);
        setState(ResponseStep.WAIT_FOR_RESPONSE);
        attachResponse(null);
        // Draining first leaves exactly one permit however many releases went unconsumed, so a
        // single waitForResponse succeeds and the next one waits again.
        responseSignal.drainPermits();              // make sure Semaphore has expected state!
        responseSignal.release();
    }


    /** Notify that the fetched response has been received. */
    public synchronized void onResponseReceived() {
        if (getState() != ResponseStep.FETCH_RESPONSE) {
            throw new IllegalStateException(String.format("Internal Error: updateState_ResponseReceived --> invalid ancestor state: %s", getState()));
        }
        log.warn("+++ updateState_ResponseReceived: from %s to %s", getState(), ResponseStep.PROCESS_RESPONSE);
        setState(ResponseStep.PROCESS_RESPONSE);
    }

    public synchronized ResponseStep getState() {
        return state;
    }

    public final synchronized void setState(final ResponseStep state) {
        this.state = state;
    }

    /** Does not store the response. */
    public final synchronized void attachResponse(final DataRecord record) {}


    /** Leaves exactly one permit on the fetch signal. */
    public synchronized void resetFetchSignal() {
        fetchSignal.drainPermits();
        fetchSignal.release();
    }

    /** Possible values for the response state. */
    public enum ResponseStep {

        /**
         * Order matters: tryIsResponseAvailable compares ordinals against WAIT_FOR_RESPONSE.
         */
        WAIT_FOR_RESPONSE,
        CHECK_FOR_RESPONSE,
        FETCH_RESPONSE,
        PROCESS_RESPONSE

    }

    public static final Logger log = HistoryState.log;

}
