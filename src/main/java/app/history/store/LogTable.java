package app.history.store;

import android.database.Cursor;
import android.database.SQLException;

import app.core.main.config.AppUtils;
import app.log.Logger;

import java.util.Locale;

public class LogTable
{
    /**
     * The order of these constants must match the table's column order, because fromCursor reads
     * each column by its ordinal. Inserting or reordering a constant shifts every index after it.
     */
    public static enum LogColumn
    {
        /**
         * This is a primary key.</p>
         */
        _ID,

        TIMESTAMP_LOG,
        ACTION,
        // Scan-Entry ID this log is related to
        SCAN_ID,
        SCANNER_ID,
        SCANNER_TYPE,
        DATA,
        DATA_CHARSET,
        DATA_SUMMARY,
        RESPONSE,
        INFO,

        // Special column that lists the row IDs; not part of the table definition.
        ROWID,
    }

    public static enum LogEvent
    {
        SCAN,
        SEND,
        RECEIVE,
    }


    private static final Logger log = DatabaseHolder.log;


    /**
     * The helper.
     */
    public DatabaseHolder helper;

    public LogTable(DatabaseHolder helper)
    {
        this.helper = helper ;
    }

    /**
     * Builds the CREATE statement for T_LOG with the columns in LogColumn order. Timestamp,
     * action, scan ID and data are NOT NULL; these are the columns read with the required flag set
     * to true.
     */
    public static String createTableSql()
    {
        return String.format("CREATE TABLE %s (%n", "T_LOG") +
            String.format(" %s INTEGER PRIMARY KEY AUTOINCREMENT%n", LogTable.LogColumn._ID) +
            String.format(",%s INTEGER NOT NULL%n", LogTable.LogColumn.TIMESTAMP_LOG) +
            String.format(",%s TEXT    NOT NULL%n", LogTable.LogColumn.ACTION) +
            String.format(",%s INTEGER NOT NULL%n", LogTable.LogColumn.SCAN_ID) +
            String.format(",%s TEXT        NULL%n", LogTable.LogColumn.SCANNER_ID) +
            String.format(",%s TEXT        NULL%n", LogTable.LogColumn.SCANNER_TYPE) +
            String.format(",%s TEXT    NOT NULL%n", LogTable.LogColumn.DATA) +
            String.format(",%s TEXT        NULL%n", LogTable.LogColumn.DATA_CHARSET) +
            String.format(",%s TEXT        NULL%n", LogTable.LogColumn.DATA_SUMMARY) +
            String.format(",%s TEXT        NULL%n", LogTable.LogColumn.RESPONSE) +
            String.format(",%s TEXT        NULL%n", LogTable.LogColumn.INFO) +
            ");";
    }

    /**
     * Checks the underlying database version.
     * @param version is the database nummer
     * @throws Exception if the version is not supported.
     */
    public static void checkVersion(int version) throws Exception
    {
        // Only versions 1 and 39 pass; every other number throws.
        if(version!=1 && version!=39)
        {
            throw new Exception("Unsupported version " + version);
        }
    }

    /**
     * Creates a log record from a cursor that points to a valid row.
     * @note only knows the currently supported columns.
     * @param cursor is the cursor to get information from.
     * @param query_name is only of informative nature.
     * @return the log record or null if the cursor is empty.
     */
    public final LogRecord fromCursor(Cursor cursor, String query_name)
    {
        LogRecord rec = null ;

        // Exactly one row gives a record. Zero rows, or a cursor that cannot move to the first
        // row, return null. More than one row throws SQLException naming the query and the count.
        final int COUNT = cursor.getCount();
        if(COUNT!=1 || !cursor.moveToFirst())
        {
            if(COUNT>1)
            {
                throw new SQLException(String.format(Locale.getDefault(),
                    "Internal Error: More than 1 rows returned by %s." + "%n" +
                    "Count=%d.",
                    query_name, COUNT));
            }
        } else {
            // The third argument is true for the NOT NULL columns of the table. The last one is -1
            // for the IDs, 0 for the timestamp and null for text.
            rec = new LogRecord(AppUtils.getNullableLong(cursor, LogColumn._ID.ordinal(), true, -1));
            rec.setTimestamp(AppUtils.getNullableLong(cursor, LogColumn.TIMESTAMP_LOG.ordinal(), true, 0));
            rec.setAction(AppUtils.getNullableString(cursor, LogColumn.ACTION.ordinal(), true, null));
            rec.setScanId(AppUtils.getNullableLong(cursor, LogColumn.SCAN_ID.ordinal(), true, -1));
            rec.setScannerId(AppUtils.getNullableString(cursor, LogColumn.SCANNER_ID.ordinal(), false, null));
            rec.setScannerType(AppUtils.getNullableString(cursor, LogColumn.SCANNER_TYPE.ordinal(), false, null));
            rec.setData(AppUtils.getNullableString(cursor, LogColumn.DATA.ordinal(), true, null));
            rec.setDataCharset(AppUtils.getNullableString(cursor, LogColumn.DATA_CHARSET.ordinal(), false, null));
            rec.setDataSummary(AppUtils.getNullableString(cursor, LogColumn.DATA_SUMMARY.ordinal(), false, null));
            rec.setResponse(AppUtils.getNullableString(cursor, LogColumn.RESPONSE.ordinal(), false, null));
            rec.setInfo(AppUtils.getNullableString(cursor, LogColumn.INFO.ordinal(), false, null));
        }

        return rec;
    }
}
