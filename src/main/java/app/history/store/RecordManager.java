/*
 * Runs the write, read and maintenance operations on stored scans, using HistoryStore for T_DATA
 * and LogTable for T_LOG over one DatabaseHolder. Most of the changing methods open a transaction
 * on the holder's database, check the number of affected rows, and mark the transaction successful
 * only when nothing threw, so endTransaction otherwise rolls the work back. storeScanResult
 * inserts a scan row and reloads it into dataRecord. For picture results it also inserts and
 * reloads a linked SCAN log row into logRecord. purgeRecords and deleteRecords treat a null or
 * empty id array as all rows, and exportRecords passes null in that case.
 */
package app.history.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.log.Logger;
import scan.manager.ScanResult;

public class RecordManager {
    private static final Logger log = DatabaseHolder.log;

    //==========================================================================

    public DatabaseHolder database;
    public HistoryStore dataDao;
    public LogTable logDao;

    /**
     * These hold the records loaded by the latest storeScanResult call. logRecord is only updated
     * for picture results, so it can still hold a record from an earlier call.
     */
    public DataRecord dataRecord;
    public LogRecord logRecord;

    public RecordManager(DatabaseHolder database) {
        this.database = database;
        this.dataDao = new HistoryStore(this.database);
        this.logDao = new LogTable(this.database);
    }

    //==========================================================================

    public DataRecord findByScanTime(long timestamp) {
        SQLiteDatabase db = dataDao.helper.database;
        Cursor cursor = null;
        DataRecord record;
        try {
            // The timestamp is formatted straight into the SQL text rather than bound, and the
            // statement selects HistoryStore's column list.
            String query = String.format("SELECT %s FROM %s WHERE %s = %s", TextUtils.join(",", HistoryStore.columns),
                    "T_DATA", HistoryStore.Column.TIMESTAMP_SCAN, timestamp);
            cursor = db.rawQuery(query, null);
            record = dataDao.getSingleEntry(cursor, "selectRecord_DataDetails");
        } finally {
            // The cursor is closed even when reading throws; a null cursor here means rawQuery
            // itself failed.
            if (cursor != null) {
                cursor.close();
            }
        }
        return record;
    }

    public void insertRecord(DataRecord record, boolean isConnected) {
        SQLiteDatabase db = database.database;

        try {
            db.beginTransaction();

            int result = dataDao.updateReceived(record, isConnected);
            // Exactly one row must change. Both 0 and more than 1 throw before
            // setTransactionSuccessful, so endTransaction rolls the update back and the exception
            // reaches the caller.
            if (result == 0) {
                throw new SQLException(String.format("Cannot update row in table %s: %n%s", "T_DATA", record));
            } else if (result > 1) {
                throw new SQLException(String.format("Internal Error: More than one record affected in table %s: %n%s", "T_DATA", record));
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void storeScanResultUpdate(DataRecord item) {
        SQLiteDatabase db = database.database;

        try {
            db.beginTransaction();

            // Applies the same single-row rule as insertRecord to the sent-state update.
            int result = dataDao.updateEntrySent(item);
            if (result == 0) {
                throw new SQLException(String.format("Cannot update row in table %s: %n%s", "T_DATA", item));
            } else if (result > 1) {
                throw new SQLException(String.format("Internal Error: More than one record affected in table %s: %n%s", "T_DATA", item));
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @SuppressWarnings("SameParameterValue")
    public final void storeScanResult(ScanResult data, boolean isPictureResult) {
        SQLiteDatabase db = dataDao.helper.database;

        // Store scan result
        final ContentValues newScanResult = new ContentValues();
        newScanResult.put(HistoryStore.Column.DATA.name(), data.dataValue.value);
        newScanResult.put(HistoryStore.Column.DATA_CHARSET.name(), data.dataValue.getCharset());
        newScanResult.put(HistoryStore.Column.DATA_SUMMARY.name(), data.getSummary());
        newScanResult.put(HistoryStore.Column.TIMESTAMP_SCAN.name(), data.timestamp);

        // SQLiteDatabase.insert returns -1 on failure rather than throwing, which is why the
        // result is checked explicitly.
        long scanRowId = db.insert("T_DATA", null, newScanResult);
        if (scanRowId == -1)
            throw new SQLException(String.format("Cannot insert row into table %s: %n%s", "T_DATA", data));

        // Get DataRecord that corresponds to the inserted scan data
        Cursor cursor = null;
        try {
            // Reloads the new row by its rowid, passed as a bound argument, so dataRecord carries
            // the values as stored.
            String query = String.format("SELECT * FROM %s where %s=?", "T_DATA", HistoryStore.Column.ROWID);
            String[] args = {String.valueOf(scanRowId)};
            cursor = db.rawQuery(query, args);
            dataRecord = dataDao.getSingleEntry(cursor, "selectRowByRowId");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (dataRecord == null) {
            throw new SQLException(String.format(Locale.getDefault(), "Cannot load DATA with ROWID: %d", scanRowId));
        }

        if (isPictureResult) {
            // Store log data
            db = logDao.helper.database;

            final ContentValues newLogResult = new ContentValues();
            newLogResult.put(LogTable.LogColumn.TIMESTAMP_LOG.name(), System.currentTimeMillis());
            newLogResult.put(LogTable.LogColumn.ACTION.name(), LogTable.LogEvent.SCAN.name());
            // Links the log entry to the scan through the row id just inserted. The log's DATA
            // fields come from the reloaded record, not from the raw scan.
            newLogResult.put(LogTable.LogColumn.SCAN_ID.name(), dataRecord.getRowId());
            newLogResult.put(LogTable.LogColumn.SCANNER_ID.name(), data.getInputType().name());
            newLogResult.put(LogTable.LogColumn.SCANNER_TYPE.name(), data.sourceType.name());
            newLogResult.put(LogTable.LogColumn.DATA.name(), dataRecord.getPayload().value);
            newLogResult.put(LogTable.LogColumn.DATA_CHARSET.name(), dataRecord.getPayload().getCharset());
            newLogResult.put(LogTable.LogColumn.DATA_SUMMARY.name(), dataRecord.getSummary());
            newLogResult.put(LogTable.LogColumn.INFO.name(), data.getCodeTypeName());

            long logRowId = db.insert("T_LOG", null, newLogResult);
            if (logRowId == -1)
                throw new SQLException(String.format("Cannot insert row into table %s: %n%s%n%s", "T_LOG", dataRecord, data));

            Cursor logCursor = null;
            try {
                String query = String.format("SELECT * FROM %s where %s=?", "T_LOG", LogTable.LogColumn.ROWID);
                String[] args = {String.valueOf(logRowId)};
                logCursor = db.rawQuery(query, args);
                logRecord = logDao.fromCursor(logCursor, "selectRowByRowId");
            } finally {
                if (logCursor != null) {
                    logCursor.close();
                }
            }
            if (logRecord == null) {
                throw new SQLException(String.format(Locale.getDefault(), "Cannot load LOG with ROWID: %d", logRowId));
            }
        }
    }

    public void storeScanResult(ScanResult data) {
        SQLiteDatabase db = database.database;

        try {
            db.beginTransaction();

            storeScanResult(data, false);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Keeps count records and deletes the oldest of the rest by scan time. For example, with 130
     * rows and a count of 100, it asks for the 30 oldest in ascending scan-time order. With
     * removeSentOnly the candidates come from getSentEntries, and if that returns only 12, then 12
     * rows are deleted and 118 remain. A count at or above the total deletes nothing. Returns the
     * number of rows deleted.
     */
    public int trimRecords(int count, boolean removeSentOnly) {
        int result = 0;
        SQLiteDatabase db = database.database;

        try {
            db.beginTransaction();

            int totalCount = dataDao.count();

            int numRecordsToKeep = 0;
            int numRecordsToPurge = 0;

            if (count < totalCount) {
                numRecordsToKeep = count;
                numRecordsToPurge = totalCount - numRecordsToKeep;
            }

            List<DataRecord> oldestRecords;
            if (numRecordsToPurge > 0) {
                HistoryStore.SortOrder sortByScanTimeAsc = new HistoryStore.SortOrder(HistoryStore.Column.TIMESTAMP_SCAN, true);
                oldestRecords = removeSentOnly
                        ? dataDao.getSentEntries(numRecordsToPurge, sortByScanTimeAsc)
                        : dataDao.getEntries(numRecordsToPurge, sortByScanTimeAsc);
                // The query may return fewer rows than requested, so the id array below is sized
                // from the actual result.
                numRecordsToPurge = oldestRecords.size();
            } else {
                oldestRecords = new ArrayList<>();
            }

            if (numRecordsToPurge > 0) {
                long[] rowIds = new long[numRecordsToPurge];
                for (int i = 0; i < numRecordsToPurge; i++) rowIds[i] = oldestRecords.get(i).getRowId();

                result = dataDao.deleteByIds(rowIds);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Passes the current time to updateSentTimestamp when the id array is null or empty, or to
     * updateSentTimestamps for the listed ids, and returns that call's count.
     */
    public int purgeRecords(long[] rowIds) {
        int result = 0;
        SQLiteDatabase db = database.database;

        try {
            db.beginTransaction();

            if ((rowIds == null) || (rowIds.length == 0)) {
                result = dataDao.updateSentTimestamp(System.currentTimeMillis());
            } else {
                result = dataDao.updateSentTimestamps(rowIds, System.currentTimeMillis());
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Runs without a transaction. A null or empty id array is passed on as null, and the listener
     * goes to exportData unchanged.
     */
    public int exportRecords(long[] rowIds, Exporter.ExportFormat fmt, File targetFile, HistoryStore.ExportListener listener) throws FileNotFoundException {
        int result;

        if ((rowIds == null) || (rowIds.length == 0)) {
            result = dataDao.exportData(null, fmt, targetFile, listener);
        } else {
            result = dataDao.exportData(rowIds, fmt, targetFile, listener);
        }

        return result;
    }

    public int deleteRecords(long[] rowIds) {
        int result = 0;
        SQLiteDatabase db = database.database;

        try {
            db.beginTransaction();

            if ((rowIds == null) || (rowIds.length == 0)) {
                // A null where clause makes SQLiteDatabase.delete remove every T_DATA row and
                // return how many rows were deleted.
                result = dataDao.helper.database.delete("T_DATA", null, null);
            } else {
                result = dataDao.deleteByIds(rowIds);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return result;
    }
}
