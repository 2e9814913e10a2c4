package app.action.processor;

import android.content.Context;

import app.action.tasks.ActionQueue;
import app.config.AppConfig;
import c.d.a.f.editor.StdIOServiceManager;
import app.history.store.RecordCache;
import app.log.LogManager;
import app.log.Logger;
import app.login.json.LogMessage;
import com.milerio.android.bluescanner.historyservice.HistoryStdIOBroadcastReceiver;
import com.milerio.android.bluescanner.stdio.StdIOBroadcastReceiver;

/**
 * Holds the state shared by the history processing: the counters, the unsent records and the
 * state machines {@link DataStateMachine} and {@link ResponseStateMachine}.
 */
public class HistoryState implements StdIOServiceManager.ReceiverProvider {

    public HistoryStdIOBroadcastReceiver receiver;

    public StdIOServiceManager host;

    /** Configuration; also persists historyCount. */
    public AppConfig config;

    /** Records that have not been sent yet. */
    public RecordCache unsentData;

    public int sentCount;
    public boolean active;

    public ActionQueue historyBuffer;

    /** State of the data processing. */
    public DataStateMachine dataState;

    /** State of the response processing. */
    public ResponseStateMachine responseState;

    public boolean locked;

    public Context context;

    /** History count, stored in {@link AppConfig} whenever it changes. */
    public int historyCount;

    /** Used instead of <code>historyCount</code> in {@link HistoryState#getEffectiveCount()} while greater than zero. */
    public int overrideCount;

    public HistoryState(StdIOServiceManager host, Context context) {
        // The application context is kept rather than the caller's, so this long-lived object
        // holds no Activity; a null context stays null.
        this.context = context == null ? null : context.getApplicationContext();
        this.config = AppConfig.getInstance();
        // The receiver is built from the context passed in, not from the application context
        // stored above.
        this.receiver = new HistoryStdIOBroadcastReceiver(context);
        this.unsentData = new RecordCache();
        this.sentCount = 0;
        this.active = false;
        this.historyBuffer = new ActionQueue();
        this.host = host;
        this.dataState = new DataStateMachine();
        this.responseState = new ResponseStateMachine();
        this.locked = false;
        // historyCount resumes from the value persisted in the configuration.
        this.historyCount = config.getState();
        this.overrideCount = 0;
    }

    /** @return the broadcast receiver. */
    @Override
    public StdIOBroadcastReceiver getReceiver() {
        return receiver;
    }

    public synchronized void setSentCount(int sentCount) {
        this.sentCount = sentCount;
    }

    /**
     * Creates an instance of {@code LogMessage}.<br>
     *
     * @return a new <code>LogMessage</code> if the configured mode (ordinal 1) uses one, null otherwise.
     */
    public synchronized LogMessage createLogMessage() {
        // Only the office mode gets a LogMessage.
        return (config.getAppMode() == AppConfig.AppMode.OFFICE ? new LogMessage(context) : null);
    }

    public synchronized ActionQueue getHistoryBuffer() {
        return historyBuffer;
    }

    public synchronized int getSentCount() {
        return sentCount;
    }

    /**
     * @return override value if override is active (greater than "zero"), historyCount otherwise.
     */
    public synchronized int getEffectiveCount() {
        // Zero or a negative override falls back to historyCount; for example override 3 and
        // history 10 give 3, override 0 gives 10.
        return (overrideCount > 0 ? overrideCount : historyCount);
    }

    public synchronized int getHistoryCount() {
        return historyCount;
    }

    public synchronized int getOverrideCount() {
        return overrideCount;
    }

    public synchronized RecordCache getUnsentData() {
        return unsentData;
    }

    public synchronized ResponseStateMachine getResponseState() {
        return responseState;
    }

    public synchronized DataStateMachine getDataState() {
        return dataState;
    }

    public synchronized StdIOServiceManager getHost() {
        return host;
    }

    public synchronized void incrementSentCount() {
        sentCount++;
    }

    /** Increments <code>historyCount</code> by 1 and stores the new value in the configuration.
     * @return current state of historyCount.
     */
    public synchronized int incrementHistoryCount() {
        historyCount += 1;
        // Each increment is written through to the configuration so the count survives a restart.
        config.setState(historyCount);
        return historyCount;
    }
    
    public synchronized int incrementOverrideCount() {
        overrideCount += 1;
        return overrideCount;
    }
    
    public synchronized boolean isLocked() {
        return locked;
    }

    public synchronized int resetHistoryCount() {
        historyCount = 0;
        config.setState(historyCount);
        return historyCount;
    }

    public synchronized int resetOverrideCount() {
        overrideCount = 0;
        return overrideCount;
    }

    /** Reduces the <code>sentCount</code> by <code>value</code>. */
    public synchronized void reduceSentCount(int value) {
        // Not checked against the current value, so sentCount can go negative.
        sentCount -= value;
    }

    /**
     * determines, if number of unsent data >= maximum of unsent data. This check is only active: state maximum of unsent data is unequal "zero", and use connection is active.
     * @return true, if maximum is valid and reached, false otherwise
     */
    public synchronized boolean isUnsentLimitReached() {
        final boolean isUseConnection = config.isUseConnection();
        final int maximumNumberOfUnsent = config.getHistoryMaxUnsent();
        // A maximum of zero turns the limit off.
        final boolean isMaximumNumberOfUnsent = (0 != maximumNumberOfUnsent);

        log.error("m_dataList_Unsent.size()=%d, m_config.getHistoryList_MaximumNumberOfUnsent()=%d", new Object[] {unsentData.size(), maximumNumberOfUnsent});

        // With the limit 5 and connection use on, 5 or more unsent records give true; with
        // connection use off the result is always false.
        return (isUseConnection && isMaximumNumberOfUnsent) && (unsentData.size() >= maximumNumberOfUnsent);
    }

    public synchronized void setLocked(boolean isActive) {
        this.locked = isActive;
    }

    public static final Logger log = LogManager.getLogger("Acme HistoryState");

}
