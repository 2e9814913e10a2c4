/*
 * Runs database work on a JobIntentService worker thread: static helpers pack an action name and
 * extras into an intent and enqueue it, and onHandleWork parses the action and runs one case. The
 * START cases open the database and store its holder in the shared AppConfig, from which the
 * delete, mark and export cases later read it through a RecordManager. Results go back as
 * broadcasts whose action is the qualified name of a ResultEvent, carrying the affected count and,
 * for export, the file and any error.
 */
package com.milerio.android.bluescanner.database;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.core.app.JobIntentService;
import androidx.core.app.JobIntentService_AvoidCrash;

import app.common.AppUtils;
import app.config.AppConfig;
import app.history.store.DatabaseHelper;
import app.history.store.DatabaseHolder;
import app.history.store.Exporter;
import app.history.store.RecordManager;
import app.history.store.ServiceAdapter;
import app.log.LogManager;
import app.log.Logger;

import java.io.File;
import java.io.IOException;

public class DBService extends JobIntentService_AvoidCrash {

    public final static Logger log = LogManager.getLogger("ACME DBService");

    /**
     * AppConfig singleton taken in the constructor; it carries the open database between separate
     * jobs.
     */
    public AppConfig repository = null;

    /**
     * Extra keys are built from this class's qualified name; senders and receivers must use these
     * constants rather than bare strings.
     */
    public static final String EXTRA_DATA_IDS = AppUtils.getQualifiedName(DBService.class,
            "EXTRA_DATA_IDS");
    public static final String EXTRA_EXPORT_FORMAT = AppUtils.getQualifiedName(DBService.class,
            "EXTRA_EXPORT_FORMAT");
    public static final String EXTRA_FILE = AppUtils.getQualifiedName(DBService.class,
            "EXTRA_FILE");
    public static final String EXTRA_ERROR = AppUtils.getQualifiedName(DBService.class,
            "EXTRA_ERROR");

    public enum ActionType {
        START_READABLE_DB_WBS, START_WRITABLE_DB_WBS, DELETE_HISTORY_ENTRIES, MARK_UNSENT, MARK_SENT, EXPORT_HISTORY_ENTRIES, INSERT_TEST_DATA
    }

    public enum ResultEvent {
        FINISHED_DELETE_HISTORY_ENTRIES, FINISHED_MARK_UNSENT, FINISHED_MARK_SENT, FINISHED_EXPORT_HISTORY_ENTRIES, PROGRESS_EXPORT_HISTORY_ENTRIES
    }

    /**
     * Result extra holding the row count; export sends -1 here on failure.
     */
    public static final String EXTRA_COUNT_AFFECTED = AppUtils.getQualifiedName(DBService.class, "EXTRA_COUNT_AFFECTED");
    public static final String EXTRA_COUNT_INSERT = AppUtils.getQualifiedName(DBService.class, "EXTRA_COUNT_INSERT");

    public volatile static boolean enabled = true;

    public DBService() {
        super();
        repository = AppConfig.getInstance();
    }

    public static void startWritableDb(Context context) {

        Intent intent = new Intent(context, DBService.class);
        intent.setAction(AppUtils.getQualifiedEnumName(ActionType.START_WRITABLE_DB_WBS));
        // Every enqueue call passes the same job id, as JobIntentService expects one id per
        // service class.
        JobIntentService.enqueueWork(context, DBService.class, 998877, intent);
    }

    /**
     * Deletes history entries from the database.
     */
    public static void deleteHistoryEntries(Context context, long[] ids) {

        Intent intent = new Intent(context, DBService.class);
        intent.setAction(AppUtils.getQualifiedEnumName(ActionType.DELETE_HISTORY_ENTRIES));
        // The ids array may be null; it reaches RecordManager.deleteRecords as is.
        intent.putExtra(EXTRA_DATA_IDS, ids);
        JobIntentService.enqueueWork(context, DBService.class, 998877, intent);
    }

    /**
     * Marks a list of history entries as UNSENT; no ids marks all entries.
     */
    public static void markUnsent(Context context, long[] ids) {

        Intent intent = new Intent(context, DBService.class);
        intent.setAction(AppUtils.getQualifiedEnumName(ActionType.MARK_UNSENT));
        // Null or empty ids take the mark-all branch in onHandleWork.
        intent.putExtra(EXTRA_DATA_IDS, ids);
        JobIntentService.enqueueWork(context, DBService.class, 998877, intent);
    }

    @Override
    public void onHandleWork(Intent intent) {

        // The action string built by the static helpers is turned back into the ActionType it came
        // from.
        ActionType action = AppUtils.parseEnumParam(ActionType.class, intent.getAction());

        // Stays 0 for the START cases, which send no broadcast.
        int countAffectedEntries = 0;

        switch (action) {
            case START_WRITABLE_DB_WBS:

                SQLiteOpenHelper dbHelper = new DatabaseHelper(this);

                SQLiteDatabase database = dbHelper.getWritableDatabase();
                log.error(
                        "Database %s successfully loaded and opened for reading and writing.",
                        dbHelper.getDatabaseName());

                // Later jobs open a RecordManager on this holder, so this action must have run
                // before delete, mark or export work.
                this.repository.setDatabase(new DatabaseHolder(database));

                break;

            case START_READABLE_DB_WBS:

                dbHelper = new DatabaseHelper(this);

                database = dbHelper.getReadableDatabase();
                log.error(
                        "Database %s successfully loaded and opened for reading.", dbHelper.getDatabaseName());
                this.repository.setDatabase(new DatabaseHolder(database));

                break;

            case INSERT_TEST_DATA:

                intent.getIntExtra(EXTRA_COUNT_INSERT, 0);
                prepare();
                break;

            case EXPORT_HISTORY_ENTRIES:
                long[] ids = intent.getLongArrayExtra(EXTRA_DATA_IDS);
                // Format and destination file come as Serializable extras and are cast back; a
                // missing extra gives null.
                Exporter.ExportFormat formatter = (Exporter.ExportFormat) intent.getSerializableExtra(EXTRA_EXPORT_FORMAT);
                File destinationFile = (File) intent.getSerializableExtra(EXTRA_FILE);
                String error = null;
                // stays -1 unless the export succeeds
                countAffectedEntries = -1;

                try {

                    RecordManager recordManager = new RecordManager(
                            repository.getDatabase());
                    // On success the returned count of exported records replaces the -1.
                    countAffectedEntries = recordManager.exportRecords(ids, formatter, destinationFile, new ServiceAdapter(this));
                } catch (IOException ioex) {
                    log.info("IO-Error: %s", ioex, ioex.getLocalizedMessage());
                    error = ioex.getLocalizedMessage();

                } catch (SQLException sqlex) {
                    log.info("DB-Error: %s", sqlex, sqlex.getLocalizedMessage());
                    error = sqlex.getLocalizedMessage();

                } finally {
                    // In finally, so a broadcast goes out on success and on either caught error; a
                    // failed write, for example, sends count -1 with the IOException message in
                    // EXTRA_ERROR.
                    broadcastResultWithFile(ResultEvent.FINISHED_EXPORT_HISTORY_ENTRIES, countAffectedEntries, destinationFile, error);

                }
                break;

            case DELETE_HISTORY_ENTRIES:
                ids = intent.getLongArrayExtra(EXTRA_DATA_IDS);

                try {
                    RecordManager recordManager = new RecordManager(
                            repository.getDatabase());
                    // A SQLException skips the broadcast below, so listeners hear nothing when the
                    // delete fails.
                    countAffectedEntries = recordManager.deleteRecords(ids);

                    broadcastResult(ResultEvent.FINISHED_DELETE_HISTORY_ENTRIES, countAffectedEntries);
                } catch (SQLException ex) {
                    log.info("DB-Error: %s", ex, ex.getLocalizedMessage());
                }

                break;

            case MARK_UNSENT:
                ids = intent.getLongArrayExtra(EXTRA_DATA_IDS);

                try {
                    RecordManager recordManager = new RecordManager(
                            repository.getDatabase());
                    // The transaction is opened on the raw SQLiteDatabase inside the holder that
                    // RecordManager wraps.
                    SQLiteDatabase transactionDatabase = recordManager.database.database;
                    try {
                        transactionDatabase.beginTransaction();
                        // without ids all entries are marked
                        countAffectedEntries = ids != null && ids.length != 0
                                ? recordManager.dataDao.updateSentTimestamps(ids, null)
                                : recordManager.dataDao.updateSentTimestamp((Long) null);
                        // Reached only if the update did not throw; without it, endTransaction in
                        // the finally block rolls the update back.
                        transactionDatabase.setTransactionSuccessful();
                    } finally {
                        transactionDatabase.endTransaction();
                    }

                    // A null timestamp marks entries unsent; MARK_SENT below writes the current
                    // time instead.
                    broadcastResult(ResultEvent.FINISHED_MARK_UNSENT, countAffectedEntries);
                } catch (SQLException ex) {
                    log.info("DB-Error: %s", ex, ex.getLocalizedMessage());
                }

                break;

            case MARK_SENT:
                ids = intent.getLongArrayExtra(EXTRA_DATA_IDS);

                try {
                    RecordManager recordManager = new RecordManager(
                            repository.getDatabase());
                    // One timestamp for the whole batch, so ids {3, 7} both get the same
                    // millisecond value, while null or empty ids update every entry through
                    // updateSentTimestamp.
                    final Long now = System.currentTimeMillis();
                    countAffectedEntries = ids != null && ids.length != 0
                            ? recordManager.dataDao.updateSentTimestamps(ids, now)
                            : recordManager.dataDao.updateSentTimestamp(now);

                    broadcastResult(ResultEvent.FINISHED_MARK_SENT, countAffectedEntries);
                } catch (SQLException ex) {
                    log.info("DB-Error: %s", ex, ex.getLocalizedMessage());
                }

                break;

            default:
                break;

        }
    }

    public final void broadcastResult(ResultEvent event, int countAffected) {
        // The broadcast action is the event's qualified name, so a receiver registers for one
        // specific event.
        Intent intent = new Intent(AppUtils.getQualifiedName(event.getClass(), event.name()));

        intent.putExtra(EXTRA_COUNT_AFFECTED, countAffected);
        sendBroadcast(intent);
    }

    public final void broadcastResultWithFile(ResultEvent event, int countAffected, File file, String error) {
        Intent intent = new Intent(AppUtils.getQualifiedName(event.getClass(), event.name()));

        intent.putExtra(EXTRA_COUNT_AFFECTED, countAffected);
        // File and error are added only when non-null, so receivers detect an export failure by
        // EXTRA_ERROR being present or a count of -1.
        if (file != null) {
            intent.putExtra(EXTRA_FILE, file);
        }
        if (error != null) {
            intent.putExtra(EXTRA_ERROR, error);
        }
        sendBroadcast(intent);
    }

    public final void prepare() {
    }

    public static void reportResult(DBService service, ResultEvent event, int countAffected, File file, String error) {
        // Static entry that forwards to broadcastResultWithFile on the given service instance.
        service.broadcastResultWithFile(event, countAffected, file, error);
    }

}
