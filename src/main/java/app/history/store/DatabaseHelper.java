/*
 * Opens the app's SQLite database at schema version 39 and creates or migrates its two tables:
 * T_DATA through HistoryStore and T_LOG through LogTable. SQLiteOpenHelper calls onCreate for a
 * new database file and onUpgrade when the stored version is lower.
 */
package app.history.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milerio.android.TApplication;

import app.log.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes onUpgrade run on existing databases, with the older version passed
     * in.
     */
    private static final int DATABASE_VERSION = 39;
    private static final String DATABASE_NAME = "wbs_data.db";

    public static void createTables(SQLiteDatabase db) {
        log.error("+++ create database table: %s", "T_DATA");
        db.execSQL(HistoryStore.createTableSql());

        log.error("+++ create database table: %s", "T_LOG");
        db.execSQL(LogTable.createTableSql());
    }

    //==========================================================================

    public static final Logger log = DatabaseHolder.log;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDowngrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Failures are logged, not rethrown, so opening carries on after a failed migration step;
        // a HistoryStore failure also skips the LogTable check.
        try {
            log.warn("upgrade database table: %s", "T_DATA");
            HistoryStore.upgrade(db, oldVersion);

            log.warn("upgrade database table: %s", "T_LOG");
            LogTable.checkVersion(oldVersion);

        } catch (Exception e) {
            TApplication.logException("Error upgrading database.", e);
        }
    }
}
