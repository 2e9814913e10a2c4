/*
 * After a failed send, detaches the shared history state from its host, turns off auto-connect and
 * sets both history counters to zero.
 */
package app.action.processor;

import android.content.Context;

import app.config.AppConfig;
import app.log.LogManager;
import app.log.Logger;

public class SendDataErrorHandler {

    public HistoryState historyState;

    public AppConfig config;

    public SendDataErrorHandler(Context context, HistoryState historyState) {
        this.config = AppConfig.getInstance();
        this.historyState = historyState;
    }

    /** Detaches from the host, disables auto-connect and resets the counters. */
    public final void resetAfterSendError() {
        historyState.getHost().detachListener(historyState);

        config.setAutoConnect(false);
        // This reset also writes zero to the configuration. The override reset only clears memory,
        // so the effective count falls back to the stored count.
        historyState.resetHistoryCount();
        historyState.resetOverrideCount();
    }

    public static final Logger log = LogManager.getLogger("Acme SendDataErrorHandler");

}
