/*
 * Keeps the scan history in the SQLite table T_DATA: it creates and migrates the table schema,
 * reads rows into DataRecord objects, marks rows as sent or answered, deletes rows and exports
 * them to a file. The query and update methods use the database held by the DatabaseHolder, while
 * the static upgrade path works on the database passed to it. Reads go through readEntries and
 * readEntry, which read columns by the position of the Column enum when the cursor carries the
 * full row, or look them up by name through columnIndexes when a narrower projection was selected.
 * Bulk updates and deletes split id arrays into chunks of at most 100 bound parameters.
 */
package app.history.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import app.config.AppConfig;
import app.core.main.config.AppUtils;
import app.login.json.DataMessage;
import scan.model.TextValue;
import com.milerio.android.bluescanner.database.DBService;
import org.apache.commons.lang3.ArrayUtils;
import scan.manager.ParcelDataValue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryStore {

    /**
     * Table name used by every statement here; the upgrade steps build their temporary copy name
     * by appending _temp to it.
     */
    private static final String TABLE_NAME = "T_DATA";

    /**
     * Enum names are used verbatim as SQL column names, and ordinals 0 to 7 equal the column
     * positions in the table built by createTableSql, which readEntry relies on when it reads by
     * position; ROWID is not a table column and only adds one slot to the array built by
     * columnIndexes.
     */
    public enum Column {

        _ID,

        DATA,

        DATA_CHARSET,

        DATA_SUMMARY,

        TIMESTAMP_SCAN,

        TIMESTAMP_SENT,

        TIMESTAMP_RECEIVED,

        RESPONSE,

        ROWID
    }

    /**
     * Projection for getSentEntries and getEntries: six columns without DATA and DATA_CHARSET, so
     * columnIndexes maps them by name and the resulting records carry no payload.
     */
    public static Column[] columns = new Column[] { Column._ID, Column.DATA_SUMMARY, Column.TIMESTAMP_SCAN, Column.TIMESTAMP_SENT, Column.TIMESTAMP_RECEIVED, Column.RESPONSE };

    /**
     * Column and direction for ORDER BY; the enum name is put straight into the query text.
     */
    public static class SortOrder {

        public Column column;
        public boolean ascending;

        public SortOrder(Column column, boolean ascending) {
            this.column = column;
            this.ascending = ascending;
        }
    }

    /**
     * Its database field is read on every call of the query and update methods, so it must hold an
     * open database before any of them runs.
     */
    public DatabaseHolder helper;

    public HistoryStore(DatabaseHolder helper) {
        this.helper = helper;
    }

    /**
     * Callback for exportData; exportData casts it to ServiceAdapter, so a caller that passes a
     * listener must pass that type.
     */
    public interface ExportListener {
        boolean isServiceEnabled();
    }

    /**
     * Migrates T_DATA from fromVersion step by step: the cases have no break until 34, so version
     * 1 runs the steps for 1, 30 and 34, version 30 runs 30 and 34, version 34 runs only 34,
     * version 39 does nothing and any other version throws. Each table rebuild runs in its own
     * transaction, so a failing statement rolls that step back because setTransactionSuccessful is
     * not reached.
     */
    public static void upgrade(SQLiteDatabase db, int fromVersion) throws Exception {

        // Read once here for the OFFICE mode check of the step from version 34.
        final AppConfig config = AppConfig.getInstance();

        switch (fromVersion) {

            case 1:

                String tableNameTemp = TABLE_NAME + "_temp";

                // The rename, column add, rebuild, create, copy and drop form one unit; if any of
                // them fails, the original T_DATA is kept as it was.
                db.beginTransaction();
                try {
                    // change name of the current table
                    db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", TABLE_NAME, tableNameTemp));

                    // add summary column
                    db.execSQL(String.format("ALTER TABLE %s ADD %s TEXT NULL", tableNameTemp, Column.DATA_SUMMARY));

                    // initialize the summary of older records with the data
                    db.execSQL(String.format("UPDATE %s SET %s = %s", tableNameTemp, Column.DATA_SUMMARY, Column.DATA));

                    // create the new table
                    rebuildDataColumns(db);
                    // rebuildDataColumns above must run after the rename, since it reads and
                    // updates the _temp table, and after the summary copy, so DATA_SUMMARY keeps
                    // the data without prefix and suffix. The legacy schema still has DATA_RAW and
                    // CHARSET so the copy below matches the temp columns; PREFIX and SUFFIX are
                    // not copied, their text having been merged into DATA already.
                    db.execSQL(createLegacyTableSql());

                    // restore the data from temp to new table, ordered by TIMESTAMP_SCAN
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s FROM %s ORDER BY %s", TABLE_NAME,
                            "  DATA, DATA_RAW, DATA_SUMMARY, CHARSET, TIMESTAMP_SCAN, TIMESTAMP_SENT, TIMESTAMP_RECEIVED, RESPONSE",
                            "  DATA, DATA_RAW, DATA_SUMMARY, CHARSET, TIMESTAMP_SCAN, TIMESTAMP_SENT, TIMESTAMP_RECEIVED, RESPONSE",
                            tableNameTemp, Column.TIMESTAMP_SCAN));

                    // drop temp table
                    db.execSQL(String.format("DROP TABLE %s", tableNameTemp));

                    // Reached only if every statement above succeeded; the copy leaves out _ID, so
                    // the new table numbers the rows afresh in TIMESTAMP_SCAN order.
                    db.setTransactionSuccessful();

                } finally {
                    // Commits when marked successful, otherwise rolls back, and any exception then
                    // leaves upgrade.
                    db.endTransaction();
                }

            // Also reached from case 1, which has no break.
            case 30:

                // Reassigns the variable declared in case 1, which stays in scope for the whole
                // switch.
                tableNameTemp = TABLE_NAME + "_temp";

                db.beginTransaction();
                try {
                    // change name of the current table
                    db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", TABLE_NAME, tableNameTemp));

                    // create the new table
                    db.execSQL(createCharsetTableSql());

                    // restore the data from temp to new table, ordered by TIMESTAMP_SCAN (renaming CHARSET to DATA_CHARSET)
                    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s FROM %s ORDER BY %s", TABLE_NAME,
                            "  DATA, DATA_CHARSET, DATA_SUMMARY, TIMESTAMP_SCAN, TIMESTAMP_SENT, TIMESTAMP_RECEIVED, RESPONSE",
                            "  DATA, CHARSET AS DATA_CHARSET, DATA_SUMMARY, TIMESTAMP_SCAN, TIMESTAMP_SENT, TIMESTAMP_RECEIVED, RESPONSE",
                            tableNameTemp, Column.TIMESTAMP_SCAN));

                    // drop temp table
                    db.execSQL(String.format("DROP TABLE %s", tableNameTemp));

                    // The copy drops DATA_RAW and again leaves out _ID, so ids are renumbered in
                    // scan order once more.
                    db.setTransactionSuccessful();

                } finally {
                    db.endTransaction();
                }
            // Reached from 1 and 30 as well; unlike the steps above this one runs without a
            // transaction, each row being updated on its own.
            case 34:

                // Rows are rewritten only in OFFICE mode; in any other mode this step changes
                // nothing.
                if (config.getAppMode() == AppConfig.AppMode.OFFICE) {
                    // remove JSON container in data column
                    String query = String.format("SELECT %s FROM %s", Column._ID + ", " + Column.DATA, TABLE_NAME);
                    Cursor cursor = null;
                    try {
                        cursor = db.rawQuery(query, null);
                        if (cursor.moveToFirst()) {
                            do {
                                ContentValues values = new ContentValues();

                                // get the raw entry from database (from column DATA)
                                long id = cursor.getLong(0);
                                String data = cursor.getString(1);

                                // A value such as {"data":"ABC"} becomes ABC; text that is not a
                                // JSON object, or has no data key, raises JSONException and is
                                // written back unchanged.
                                try {
                                    // is this an old JSON formatted data?
                                    data = new JSONObject(data).get("data").toString();
                                } catch (JSONException ignored) {
                                }

                                // plain data
                                values.put(Column.DATA.toString(), data);

                                // Each row is updated by its _ID while the cursor is still open on
                                // the same table.
                                db.update(TABLE_NAME, values, String.format("%s = ?", Column._ID), new String[] { String.valueOf(id) });

                            } while (cursor.moveToNext());
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                // Ends the chain; versions 1, 30 and 34 all stop here.
                break;

            case 39:
                // nothing to do with version 39
                break;

            default:
                throw new Exception("Unsupported version " + fromVersion);
        }
    }

    /**
     * Current schema; its column order must match the Column enum ordinals, because readEntry
     * reads a full-width cursor by position.
     */
    public static String createTableSql() {

        return String.format("CREATE TABLE %s (%n", HistoryStore.TABLE_NAME) + //
                String.format(" %s INTEGER PRIMARY KEY AUTOINCREMENT%n", HistoryStore.Column._ID) + //
                String.format(",%s TEXT    NOT NULL%n", HistoryStore.Column.DATA) + //
                String.format(",%s TEXT        NULL%n", HistoryStore.Column.DATA_CHARSET) +  //
                String.format(",%s TEXT        NULL%n", HistoryStore.Column.DATA_SUMMARY) + //
                String.format(",%s INTEGER NOT NULL%n", HistoryStore.Column.TIMESTAMP_SCAN) + //
                String.format(",%s INTEGER     NULL%n", HistoryStore.Column.TIMESTAMP_SENT) + //
                String.format(",%s INTEGER     NULL%n", HistoryStore.Column.TIMESTAMP_RECEIVED) + //
                String.format(",%s TEXT        NULL%n", HistoryStore.Column.RESPONSE) + //
                ")";
    }

    /**
     * Intermediate schema created by the step from version 1; it keeps DATA_RAW and CHARSET so the
     * step from version 30 can read CHARSET from it.
     */
    public static String createLegacyTableSql() {

        return String.format("CREATE TABLE %s (%n", TABLE_NAME) + //
                String.format(" %s INTEGER PRIMARY KEY AUTOINCREMENT%n", "_ID") + //
                String.format(",%s TEXT    NOT NULL%n", "DATA") + //
                String.format(",%s BLOB    NOT NULL%n", "DATA_RAW") + //
                String.format(",%s TEXT        NULL%n", "DATA_SUMMARY") + //
                String.format(",%s TEXT        NULL%n", "CHARSET") + //
                String.format(",%s INTEGER NOT NULL%n", "TIMESTAMP_SCAN") + //
                String.format(",%s INTEGER     NULL%n", "TIMESTAMP_SENT") + //
                String.format(",%s INTEGER     NULL%n", "TIMESTAMP_RECEIVED") + //
                String.format(",%s TEXT        NULL%n", "RESPONSE") + //
                ")";
    }

    /**
     * Schema created by the step from version 30; its columns and their order equal
     * createTableSql, written here with literal names.
     */
    public static String createCharsetTableSql() {

        return String.format("CREATE TABLE %s (%n", TABLE_NAME) + //
                String.format(" %s INTEGER PRIMARY KEY AUTOINCREMENT%n", "_ID") + //
                String.format(",%s TEXT    NOT NULL%n", "DATA") + //
                String.format(",%s TEXT        NULL%n", "DATA_CHARSET") + //
                String.format(",%s TEXT        NULL%n", "DATA_SUMMARY") + //
                String.format(",%s INTEGER NOT NULL%n", "TIMESTAMP_SCAN") + //
                String.format(",%s INTEGER     NULL%n", "TIMESTAMP_SENT") + //
                String.format(",%s INTEGER     NULL%n", "TIMESTAMP_RECEIVED") + //
                String.format(",%s TEXT        NULL%n", "RESPONSE") + //
                ")";
    }

    /**
     * Returns every row whose TIMESTAMP_SENT is NULL with all its columns, so readEntry reads them
     * by position and each record carries its payload; maxCount -1 makes readEntries take every
     * row.
     */
    public List<DataRecord> getUnsentEntries(SortOrder sortOrder) {

        List<DataRecord> unsentList = new ArrayList<>();

        SQLiteDatabase db = helper.database;
        Cursor cursor = null;
        try {
            // Sort column and direction are formatted into the SQL text rather than bound, as
            // SQLite cannot bind a column name in ORDER BY.
            String query = String.format("SELECT * FROM %s WHERE %s ISNULL ORDER BY %s %s", //
                    TABLE_NAME, HistoryStore.Column.TIMESTAMP_SENT, sortOrder.column, AppUtils.toSortOrder(sortOrder.ascending));
            cursor = db.rawQuery(query, null);

            unsentList.addAll(readEntries(cursor, -1));

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return unsentList;

    }

    /**
     * Writes the record's sent time to its row, storing NULL when the time is 0 so the row counts
     * as unsent again, and clears the received time and response; returns the number of updated
     * rows, 0 or 1.
     */
    public int updateEntrySent(DataRecord entry) {

        SQLiteDatabase db = helper.database;

        ContentValues values = new ContentValues();

        long sent = entry.getSentTime();

        values.put(Column.TIMESTAMP_SENT.name(), sent == 0 ? null : sent);
        values.put(Column.TIMESTAMP_RECEIVED.name(), (Long) null);
        values.put(Column.RESPONSE.name(), (String) null);

        return db.update(TABLE_NAME, values, String.format("%s = ?", Column._ID), new String[] { String.valueOf(entry.getRowId()) });
    }

    /**
     * Sets TIMESTAMP_SENT on every row of the table, since the update has no WHERE clause, and
     * returns the number of rows changed.
     */
    public int updateSentTimestamp(Long timestamp) {

        SQLiteDatabase db = helper.database;

        ContentValues values = new ContentValues();

        values.put(Column.TIMESTAMP_SENT.name(), timestamp);

        if (timestamp == null) {
            // when the sent timestamp is to be reset, also reset the received timestamp and the response
            values.put(Column.TIMESTAMP_RECEIVED.name(), (Long) null);
            values.put(Column.RESPONSE.name(), (String) null);
        }

        return db.update(TABLE_NAME, values, null, null);
    }

    /**
     * Same update as updateSentTimestamp but only for the given _ID values. Arrays longer than 100
     * are split with ArrayUtils.subarray and handled by recursive calls whose counts are summed;
     * for 250 ids the chunks are 0-100, 100-200 and 200-250, because subarray clips the end to the
     * array length.
     */
    public int updateSentTimestamps(final long[] ids, Long timestamp) {

        int updated = 0;

        // Caps the bound parameters per statement, staying below SQLite's limit on host parameters
        // in one statement.
        final int sqliteMaxVariableNumber = 100;

        if (ids.length > sqliteMaxVariableNumber) {

            int start = 0;
            int end = sqliteMaxVariableNumber;
            while (start < ids.length) {
                updated += updateSentTimestamps(ArrayUtils.subarray(ids, start, end), timestamp);
                start = end;
                end += sqliteMaxVariableNumber;
            }

        } else {

            SQLiteDatabase db = helper.database;

            ContentValues values = new ContentValues();

            values.put(Column.TIMESTAMP_SENT.name(), timestamp);

            if (timestamp == null) {
                // when the sent timestamp is to be reset, also reset the received timestamp and the response
                values.put(Column.TIMESTAMP_RECEIVED.name(), (Long) null);
                values.put(Column.RESPONSE.name(), (String) null);
            }

            final String[] bindArgs = new String[ids.length];

            // Builds one placeholder per id, "?,?,?" for three ids, with each id passed as a
            // string bind argument.
            StringBuilder S = new StringBuilder();

            boolean first = true;
            for (int i = 0; i < ids.length; i++) {
                if (first) {
                    first = false;
                } else {
                    S.append(",");
                }
                S.append("?");
                bindArgs[i] = String.valueOf(ids[i]);
            }

            updated += db.update(TABLE_NAME, values, String.format("%s in (%s)", Column._ID, S.toString()), bindArgs);
        }

        return updated;
    }

    /**
     * Stores the record's received time and response on its row; with resetSent the sent time is
     * cleared too, which puts the row back into the set read by getUnsentEntries. Unlike
     * updateEntrySent, a received time of 0 is stored as 0, not as NULL.
     */
    public int updateReceived(DataRecord entry, boolean resetSent) {

        SQLiteDatabase db = helper.database;

        ContentValues values = new ContentValues();

        long received = entry.getReceivedTime();

        // update received time and response of the passed entry
        values.put(Column.TIMESTAMP_RECEIVED.name(), received);
        values.put(Column.RESPONSE.name(), entry.getResponse());

        if (resetSent) {
            values.put(Column.TIMESTAMP_SENT.name(), (Long) null);
        }

        return db.update(TABLE_NAME, values, String.format("%s = ?", Column._ID), new String[] { String.valueOf(entry.getRowId()) });
    }

    /**
     * Deletes rows by _ID with the same chunking as updateSentTimestamps and returns the total
     * number of deleted rows.
     */
    public int deleteByIds(long[] ids) {

        // bind at most 100 ids per statement; larger arrays are processed in chunks

        final int sqliteMaxVariableNumber = 100;

        int deleted = 0;

        if (ids.length > sqliteMaxVariableNumber) {

            int start = 0;
            int end = sqliteMaxVariableNumber;
            while (start < ids.length) {
                deleted += deleteByIds(ArrayUtils.subarray(ids, start, end));
                start = end;
                end += sqliteMaxVariableNumber;
            }

        } else {

            SQLiteDatabase db = helper.database;

            final String[] bindArgs = new String[ids.length];

            StringBuilder S = new StringBuilder();

            boolean first = true;
            for (int i = 0; i < ids.length; i++) {
                if (first) {
                    first = false;
                } else {
                    S.append(",");
                }
                S.append("?");
                bindArgs[i] = String.valueOf(ids[i]);
            }

            deleted = db.delete(TABLE_NAME, String.format("%s in (%s)", Column._ID, S.toString()), bindArgs);
        }

        return deleted;
    }

    /**
     * Writes the DATA of the selected rows, or of all rows when ids is null, to output in _ID
     * order and returns how many rows were written. A JSON array of objects gives one cell per
     * element from its value and type fields; any other text is written as a single cell with no
     * type.
     */
    public int exportData(long[] ids, Exporter.ExportFormat format, File output, ExportListener listener) throws FileNotFoundException {

        int exported = 0;

        SQLiteDatabase db = helper.database;

        Exporter exporter;
        // CSV gets a CsvExporter and XLSX a NullExporter; any other format throws before the query
        // runs.
        switch (format) {
            case CSV:
                exporter = new CsvExporter();
                break;
            case XLSX:
                exporter = new NullExporter();
                break;
            default:
                throw new RuntimeException("Unknown export format");
        }

        // A null filter selects every row; the HashSet keeps the per-row membership check constant
        // time.
        HashSet<Long> filter = null;

        if (ids != null) {
            filter = new HashSet<Long>() {
                {
                    for (long id : ids) {
                        this.add(id);
                    }
                }
            };
        }

        String query = String.format("SELECT %s FROM %s ORDER BY _ID", //
                Column._ID + ", " + Column.DATA, TABLE_NAME);

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                // The exporter is opened only when the table has at least one row, even if no row
                // then passes the filter.
                exporter.open(output);
                do {
                    long id = cursor.getLong(0);
                    if (filter == null || filter.contains(id)) {
                        // get the raw entry from database
                        String value = cursor.getString(1);
                        try {
                            // is this a new JSON formatted data? We parse the data array
                            JSONArray array = new JSONArray(value);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject datum = array.getJSONObject(i);
                                exporter.write(datum.getString("value"), datum.getString("type"));
                            }
                        } catch (NullPointerException | JSONException e) {
                            // old text format
                            exporter.write(value, null);
                        }
                        // The count rises once per exported row, not per cell, and is reported as
                        // progress after each row.
                        exporter.newRow();
                        exported++;
                        if (listener != null) {
                            // Progress goes to the service held by the ServiceAdapter, which is
                            // why the listener must be of that type.
                            DBService.reportResult(((ServiceAdapter) listener).service, DBService.ResultEvent.PROGRESS_EXPORT_HISTORY_ENTRIES, exported, null, null);
                        }
                    }
                    // stop as soon as the service is no longer enabled
                } while (cursor.moveToNext() && (listener == null || ((ServiceAdapter) listener).isServiceEnabled()));
            }
        } finally {
            // The cursor and the exporter are closed even when writing fails; a close error is
            // only printed, so the count is still returned.
            if (cursor != null) {
                cursor.close();
            }
            try {
                exporter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return exported;
    }

    /**
     * Returns at most maxCount rows that have TIMESTAMP_SENT set, using the narrow projection, so
     * the records hold summary and timestamps but no payload; maxCount -1 returns all rows and 0
     * none. The limit is applied by readEntries while reading, not in SQL.
     */
    public List<DataRecord> getSentEntries(int maxCount, SortOrder sortOrder) {

        List<DataRecord> allList = new ArrayList<>();

        SQLiteDatabase db = helper.database;
        Cursor cursor = null;
        try {
            String cols = TextUtils.join(",", columns);
            String query = String.format("SELECT %s FROM %s WHERE %s NOTNULL ORDER BY %s %s", //
                    cols, TABLE_NAME, Column.TIMESTAMP_SENT, sortOrder.column, AppUtils.toSortOrder(sortOrder.ascending));
            cursor = db.rawQuery(query, null);

            allList.addAll(readEntries(cursor, maxCount));

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return allList;

    }

    /**
     * Same as getSentEntries without the sent filter, so it covers sent and unsent rows alike.
     */
    public List<DataRecord> getEntries(int maxCount, SortOrder sortOrder) {

        List<DataRecord> allList = new ArrayList<>();

        SQLiteDatabase db = helper.database;
        Cursor cursor = null;
        try {
            String cols = TextUtils.join(",", columns);
            String query = String.format("SELECT %s FROM %s ORDER BY %s %s", //
                    cols, TABLE_NAME, sortOrder.column, AppUtils.toSortOrder(sortOrder.ascending));
            cursor = db.rawQuery(query, null);

            allList.addAll(readEntries(cursor, maxCount));

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return allList;

    }

    /**
     * Number of rows in the table; stays 0 if the cursor yields no row.
     */
    public int count() {

        SQLiteDatabase db = helper.database;

        Cursor cursor = null;
        int count = 0;
        try {
            String query = String.format("SELECT count(*) FROM %s", TABLE_NAME);
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Reads the only row of cursor: 0 rows give null, 1 row a record, more rows an SQLException
     * whose message names query, which is used for nothing else.
     */
    public final DataRecord getSingleEntry(Cursor cursor, String query) {

        DataRecord entry = null;

        int count = cursor.getCount();

        if (count == 1 && cursor.moveToFirst()) {
            entry = readEntry(cursor, columnIndexes(cursor));

        } else if (count > 1) {
            throw new SQLException(String.format(Locale.getDefault(), "Internal Error: More than 1 rows returned by %s.%nCount=%d.", query, count));
        }

        return entry;
    }

    /**
     * Reads up to maxCount rows from the start of cursor; -1 or lower means all rows, so with 10
     * rows maxCount 3 yields 3 records, -1 yields 10 and 0 an empty list. The index array is
     * computed once and reused for every row.
     */
    public final List<DataRecord> readEntries(Cursor cursor, int maxCount) {

        List<DataRecord> list = new ArrayList<>();

        if (maxCount <= -1) {
            maxCount = cursor.getCount();
        }

        int[] columnIndexes = columnIndexes(cursor);

        // moveToFirst fails on an empty cursor, which leaves the list empty.
        if (maxCount > 0 && cursor.moveToFirst()) {
            list.add(readEntry(cursor, columnIndexes));

            int i = 1;
            while (i < maxCount && cursor.moveToNext()) {
                list.add(readEntry(cursor, columnIndexes));
                i += 1;
            }
        }

        return list;
    }

    /**
     * Decides how readEntry reads a cursor: count is 8, the enum size without ROWID. A cursor with
     * 8 or more columns, as from SELECT *, gets null and is read by position; a narrower one, such
     * as the six of columns, gets a 9-slot array indexed by Column ordinal that holds each
     * column's cursor index, or -1 where the cursor lacks it.
     */
    public final int[] columnIndexes(Cursor cursor) {

        int count = Column.values().length - 1;
        int cursorCount = cursor.getColumnCount();
        int[] columnIndexes = null;
        if (cursorCount < count) {
            columnIndexes = new int[Column.values().length];
            int x = 0;
            for (Column column : Column.values()) {
                columnIndexes[x++] = cursor.getColumnIndex(column.toString());
            }
        }
        return columnIndexes;
    }

    /**
     * Builds a DataRecord from the cursor's current row. _ID is read at position 0 in both
     * branches, so every projection must list _ID first. With null indexes all columns are read by
     * Column ordinal; otherwise only the columns present are set, and the payload only when DATA
     * was selected.
     */
    public final DataRecord readEntry(Cursor cursor, int[] columnIndexes) {

        DataRecord entry = new DataRecord(AppUtils.getNullableLong(cursor, Column._ID.ordinal(), true, -1L));

        if (columnIndexes == null) {

            String data = AppUtils.getNullableString(cursor, Column.DATA.ordinal(), true, null);
            String charset = AppUtils.getNullableString(cursor, Column.DATA_CHARSET.ordinal(), false, null);

            // create the payload parcel
            ParcelDataValue payload = new ParcelDataValue(data, charset);

            entry.setPayload(payload);
            entry.setSummary(AppUtils.getNullableString(cursor, Column.DATA_SUMMARY.ordinal(), false, null));
            entry.setScanTime(AppUtils.getNullableLong(cursor, Column.TIMESTAMP_SCAN.ordinal(), true, 0L));
            entry.setSentTime(AppUtils.getNullableLong(cursor, Column.TIMESTAMP_SENT.ordinal(), false, 0L));
            entry.setReceivedTime(AppUtils.getNullableLong(cursor, Column.TIMESTAMP_RECEIVED.ordinal(), false, 0L));
            entry.setResponse(AppUtils.getNullableString(cursor, Column.RESPONSE.ordinal(), false, null));

        } else {

            // DATA_CHARSET is looked up only when DATA is present, since it is used only to build
            // the payload.
            int index = columnIndexes[Column.DATA.ordinal()];
            if (index != -1) {
                String data = AppUtils.getNullableString(cursor, index, true, null);
                String charset = null;
                if ((index = columnIndexes[Column.DATA_CHARSET.ordinal()]) != -1) {
                    charset = AppUtils.getNullableString(cursor, index, false, null);
                }
                // create the payload parcel
                ParcelDataValue payload = new ParcelDataValue(data, charset);
                entry.setPayload(payload);
            }
            if ((index = columnIndexes[Column.DATA_SUMMARY.ordinal()]) != -1) {
                entry.setSummary(AppUtils.getNullableString(cursor, index, false, null));
            }
            if ((index = columnIndexes[Column.TIMESTAMP_SCAN.ordinal()]) != -1) {
                entry.setScanTime(AppUtils.getNullableLong(cursor, index, true, 0L));
            }
            if ((index = columnIndexes[Column.TIMESTAMP_SENT.ordinal()]) != -1) {
                entry.setSentTime(AppUtils.getNullableLong(cursor, index, false, 0L));
            }
            if ((index = columnIndexes[Column.TIMESTAMP_RECEIVED.ordinal()]) != -1) {
                entry.setReceivedTime(AppUtils.getNullableLong(cursor, index, false, 0L));
            }
            if ((index = columnIndexes[Column.RESPONSE.ordinal()]) != -1) {
                entry.setResponse(AppUtils.getNullableString(cursor, index, false, null));
            }
        }

        return entry;
    }

    /**
     * Runs within the step from version 1 on the renamed T_DATA_temp table: for each row it folds
     * PREFIX and SUFFIX into DATA and DATA_RAW and writes the result back to the same row. In
     * OFFICE mode the joined text is wrapped in a DataMessage carrying the scan time in its
     * extras; otherwise the texts are joined and the raw bytes rebuilt around the stored ones.
     */
    public static void rebuildDataColumns(SQLiteDatabase db) {

        String tableNameTemp = TABLE_NAME + "_temp";

        String query = String.format("SELECT %s FROM %s", Column._ID + ", " + //
                Column.DATA + ", DATA_RAW, PREFIX, SUFFIX, " + Column.TIMESTAMP_SCAN + ", CHARSET", tableNameTemp);

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    // get the raw entry from database (from column DATA)
                    long id = cursor.getLong(0);
                    String data = cursor.getString(1);
                    byte[] dataRaw = cursor.getBlob(2);
                    // Prefix and suffix pass through AppUtils.escapeText before they are joined to
                    // the data.
                    String prefix = AppUtils.escapeText(cursor.getString(3));
                    String suffix = AppUtils.escapeText(cursor.getString(4));
                    long scanTimestamp = cursor.getLong(5);
                    String dataCharset = cursor.getString(6);

                    ContentValues values = new ContentValues();

                    // The mode is looked up again for each row.
                    final AppConfig config = AppConfig.getInstance();

                    if (config.getAppMode() == AppConfig.AppMode.OFFICE) {
                        DataMessage encoder = DataMessage.create(config.preferences.context);

                        Bundle extras = new Bundle();
                        extras.putLong("tsScan", scanTimestamp);

                        encoder.send(prefix + data + suffix, extras);

                        // DATA gets the message payload text and DATA_RAW its byte form.
                        values.put(Column.DATA.toString(), encoder.payload);
                        values.put("DATA_RAW", encoder.toBytes());

                    } else {
                        // plain data
                        // encode prefix and suffix with the data charset and join them with the raw data
                        byte[] prefixRaw = null;
                        try {
                            prefixRaw = TextValue.encode(prefix, dataCharset);
                        } catch (UnsupportedEncodingException ignored) {
                        }
                        // An encoding failure or a null result leaves the prefix out of the raw
                        // bytes, though it is still joined into the DATA text below.
                        if (prefixRaw == null) {
                            prefixRaw = new byte[0];
                        }
                        byte[] suffixRaw = null;
                        try {
                            suffixRaw = TextValue.encode(suffix, dataCharset);
                        } catch (UnsupportedEncodingException ignored) {
                        }
                        if (suffixRaw == null) {
                            suffixRaw = new byte[0];
                        }

                        // For a 2-byte prefix, 5 raw data bytes and a 1-byte suffix the array
                        // holds 8 bytes, filled in that order.
                        byte[] rawData = new byte[prefixRaw.length + dataRaw.length + suffixRaw.length];

                        int i = 0;
                        for (byte value : prefixRaw)
                            rawData[i++] = value;
                        for (byte value : dataRaw)
                            rawData[i++] = value;
                        for (byte value : suffixRaw)
                            rawData[i++] = value;

                        values.put(Column.DATA.toString(), prefix + data + suffix);
                        values.put("DATA_RAW", rawData);
                    }

                    // Rows are rewritten in the temp table; the caller copies DATA and DATA_RAW
                    // from there into the new table afterwards.
                    db.update(tableNameTemp, values, String.format("%s = ?", Column._ID), new String[] { String.valueOf(id) });

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
