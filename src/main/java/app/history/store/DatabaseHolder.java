/*
 * Wraps the open SQLiteDatabase so the store classes share one connection, and provides the logger
 * those classes reuse.
 */
package app.history.store;

import android.database.sqlite.SQLiteDatabase;

import app.log.Logger;
import app.log.LogManager;

public class DatabaseHolder {
    public static final Logger log = LogManager.getLogger("Example Database");

    //==========================================================================

    public SQLiteDatabase database;

    public DatabaseHolder(SQLiteDatabase database) {
        this.database = database;
    }
}
