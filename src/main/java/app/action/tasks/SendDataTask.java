/*
 * Sends the oldest unsent record to the host and then trims the stored history. The data state
 * machine's tryIsDataAvailable gates the step. The earliest record by scan time is taken from the
 * unsent cache only when the host is connected and ready. The record's sent time is stamped and
 * onDataSent is reported before the bytes built by encodePayload go to host.sendData. A send
 * failure is reported through onErrorOnSend. Trimming then runs under a lock on the history state
 * whenever a record was chosen, and a database error replaces any earlier send error as the
 * returned exception.
 */
package app.action.tasks;

import android.content.Context;
import android.database.SQLException;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import app.config.AppConfig;
import app.action.processor.DataStateMachine;
import app.action.processor.HistoryState;
import c.d.a.f.editor.StdIOServiceManager;
import app.login.json.DataMessage;
import app.history.store.DataRecord;
import app.history.store.RecordCache;
import app.history.store.RecordManager;
import scan.model.TextValue;
import device.error.ApiException;

public class SendDataTask extends ActionTask {

    /**
     * Shared configuration singleton; supplies the app mode, database, history size and send-error
     * maximum used below.
     */
    private AppConfig   settings;

    public SendDataTask(Context context) {
        super(context, Action.ActionType.SEND_DATA, Action.ResultType.FINISHED_SEND_DATA);

        this.settings = AppConfig.getInstance();

    }

    @Override
    public Exception doInBackground(Void... p) {
        super.doInBackground(p);

        // Send next un-sent data item
        DataRecord         record        = null;
        HistoryState       historyState  = this.history;
        StdIOServiceManager host         = this.history.getHost();
        DataStateMachine dataState        = this.history.getDataState();


        boolean connected = false;
        // If the gate refuses, neither onDataAvailable nor onNoDataAvailable is called and the
        // method returns null.
        if (dataState.tryIsDataAvailable()) {

            final RecordCache cache = historyState.getUnsentData();
            List<DataRecord> list = cache.getSortedRecords(RecordCache.SortOrder.ScanTime);
            // An empty unsent list counts as not connected, so a ready host with nothing to send
            // still gets onNoDataAvailable.
            connected = host.isConnectedAndReady() && !list.isEmpty();
            if (connected) {
                // Index 0 of the list sorted by ScanTime is the record that is sent.
                record = list.get(0);
                dataState.onDataAvailable(record);
            } else {
                dataState.onNoDataAvailable();
            }
        }

        Exception error = null;

        // This data item should be sent
        if (record != null) {

            try {

                // The sent time is stamped before the send and is not cleared here if sendData
                // throws.
                record.setSentTime(System.currentTimeMillis());

                // Write this item into send buffer
                LOG.debug("DATA (TAction_SendLastUnsentData): %s", record);

                // Notify history state machine that sending is about to begin
                dataState.onDataSent();

                LOG.debug("++++++ BEFORE SEND: %d of %d", historyState.getEffectiveCount(), this.settings.getSendErrorsMax());
                HistoryState       finalHistoryState = historyState;
                host.sendData(encodePayload(record));
                LOG.debug("++++++ AFTER SEND: %d of %d", finalHistoryState.getEffectiveCount(), this.settings.getSendErrorsMax());

            } catch (ApiException e) {

                // Notify history state machine about error occurrence
                dataState.onErrorOnSend();

                //io error
                error = e;
                LOG.error("IO-Error: %s", error, error.getLocalizedMessage());

            }

            // Trimming runs whenever a record was chosen, even after a failed send.
            try {

                // Trim old records from database
                synchronized (this.history) {
                    // Locks the same HistoryState whose sent count is reduced, so the trim and the
                    // count update happen as one step relative to other code locking it.
                    RecordManager manager = new RecordManager(this.settings.getDatabase());
                    HistoryState       finalHistoryState = historyState;
                    final int count = manager.trimRecords(this.settings.getHistorySize(), true);
                    // The count returned by trimRecords is subtracted from the history's sent
                    // count.
                    finalHistoryState.reduceSentCount(count);
                }

                //these errors are not critical for data processing -> log for analysis

            } catch (SQLException e) {
                // Overwrites any ApiException from the send, so only the database error is
                // returned when both fail.
                error = e;
                LOG.error("DB-Error: %s", error, error.getLocalizedMessage());
            }
        }
        return error;
    }

    private byte[] encodePayload(DataRecord record) {

        byte[] buffer;
        // In the office mode the payload is parsed as a JSON array with the scan time added as
        // metadata; text that is not a JSON array is appended as plain text.
        if (this.settings.getAppMode() == AppConfig.AppMode.OFFICE) {

            // Build the payload
            DataMessage encoder = DataMessage.create(this.context);
            Bundle         meta = new Bundle();
            meta.putLong("tsScan", record.getScanTime());
            try {
                // Example: payload text "[1,2]" parses and is sent as an array; "abc" throws
                // JSONException and is sent as a string; both carry tsScan in the meta bundle.
                JSONArray arr = new JSONArray(record.getPayload().value);
                encoder.send(arr, meta);
            } catch (JSONException e) {
                encoder.send(record.getPayload().value, meta);
            }
            buffer = encoder.toBytes();


        } else {

            try {
                TextValue payload = record.getPayload();
                // Other modes send the text encoded with the record's own charset; an unsupported
                // charset yields an empty array, which is still passed to sendData.
                buffer = TextValue.encode(payload.value, payload.getCharset());
            } catch (UnsupportedEncodingException e) {
                buffer = new byte[0];
            }

        }
        return buffer;
    }
}
