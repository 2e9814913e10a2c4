/*
 * Prepares the history at start. It trims the database to the configured history size, then, once
 * per history, loads the unsent entries ordered by scan timestamp into the unsent cache and sets
 * the sent count from the record count. Loading runs under the lock on history that InsertDataTask
 * also uses. A database error is returned and reported by handleCallback, after which the chain
 * announces the change and sends data.
 */
package app.action.tasks;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.config.AppConfig;
import app.history.store.HistoryStore.Column;
import app.history.store.HistoryStore.SortOrder;
import app.history.store.DataRecord;
import app.history.store.RecordCache;
import app.history.store.RecordManager;
import app.scanner.settings.BluescannerPreferences;
import com.milerio.android.bluescanner.full.R;

import java.util.List;

/** 'Prepare data' action task. */
public class PrepareDataTask extends ActionTask
{
    /** AppConfig. */
    public AppConfig settings = AppConfig.getInstance();


    /** 'Prepare Data' action constructor. */
    public PrepareDataTask( Context context )
    {
        super( context, ActionType.PREPARE_DATA, ResultType.FINISHED_PREPARE_DATA );
    }

    /** Performs 'prepare data' action. */
    @Override
    public Exception doInBackground( Void... params )
    {
        super.doInBackground( params );

        Exception result = null;

        try
        {
            RecordManager recordManager = new RecordManager( settings.getDatabase() );

            // trim database entries
            int maxRecordCnt = settings.getHistorySize();
            // Trimming runs outside the history lock.
            recordManager.trimRecords( maxRecordCnt, false );

            // read maximum log size
            int maxLogCnt = settings.preferences.getIntegerOrResource( BluescannerPreferences.MAX_LOG_SIZE_KEY,
                            R.integer.bluescanner_preferences_MAX_LOG_SIZE );
            SQLiteDatabase database = recordManager.database.database;
        }
        catch( SQLException e )
        {
            // A trim failure is recorded but loading is still tried. A later failure replaces it.
            result = e;
            LOG.info( "DB-Error: %s", result, e.getLocalizedMessage() );
        }

        synchronized( history )
        {
            // The locked flag makes loading happen once, so a repeated PREPARE_DATA does not add
            // the same entries to the cache twice.
            if( ! history.isLocked() )
            {
                try
                {
                    SortOrder orderBy = new SortOrder( Column.TIMESTAMP_SCAN, true );

                    RecordManager recordManager = new RecordManager( settings.getDatabase() );
                    List<DataRecord> entries = recordManager.dataDao.getUnsentEntries( orderBy );

                    RecordCache unsent_data = history.getUnsentData();
                    unsent_data.addAll( entries );

                    // count sent data
                    int count = recordManager.dataDao.count();
                    history.setSentCount( count );

                    // Set only after loading succeeded, so after an exception the next prepare
                    // tries again.
                    history.setLocked( true );

                    // The list is logged only when it has fewer than 20 entries.
                    if( unsent_data.size() < 20 )
                        LOG.warn( "Initial Data List:%n%s", unsent_data );
                }
                catch( SQLException e )
                {
                    result = e;
                    LOG.info( "DB-Error: %s", result, e.getLocalizedMessage() );
                }
            }
        }

        return result;
    }
}
