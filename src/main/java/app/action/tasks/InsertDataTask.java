/*
 * Stores one scan result in the database and adds its record to the history's unsent data, all
 * while holding the lock on history. When the unsent limit is reached, nothing is stored and an
 * IllegalStateException with a localized message is returned. Without an active connection,
 * records are first trimmed to the configured history size. The returned exception becomes the
 * task error that handleCallback reports.
 */
package app.action.tasks;

import android.content.Context;
import android.database.SQLException;

import app.config.AppConfig;
import app.history.store.RecordManager;
import com.milerio.android.bluescanner.full.R;
import scan.manager.ScanResult;

/** 'Insert data' action task. */
public class InsertDataTask extends ActionTask
{
    /** Holder for the received scan data. */
    public class ScanDataHolder
    {
        /** received scan data. */
        public ScanResult scanData = null;


        /** Constructor. */
        public ScanDataHolder( ScanResult data )
        {
            this.scanData = data;
        }

        /** Returns the received scan data. */
        public final synchronized ScanResult getScanData()
        {
            return scanData;
        }
    }

    /** AppConfig. */
    public AppConfig settings = AppConfig.getInstance();

    /** Scan result. */
    public ScanDataHolder scanHolder = null;


    /** 'Insert Data' action constructor. */
    public InsertDataTask( Context context, ScanResult data )
    {
        // FINISHED_INSERT_DATA makes handleCallback announce the change and send the next data.
        super( context, ActionType.INSERT_DATA, ResultType.FINISHED_INSERT_DATA );
        scanHolder = new ScanDataHolder( data );
    }

    /** Performs 'insert data' action. */
    @Override
    public Exception doInBackground( Void... params )
    {
        super.doInBackground( params );

        Exception result = null;

        // PrepareDataTask locks the same object, so the limit check, trim and insert do not
        // interleave with it on the thread pool.
        synchronized( history )
        {
            if( history.isUnsentLimitReached() )
                result = new IllegalStateException( context.getString( R.string.history_service_error__too_many_unsent_text ) );

            if( result == null )
            {
                try
                {
                    if( ! settings.isConnectionActive() )
                    {
                        RecordManager recordManager = new RecordManager( settings.getDatabase() );
                        int trim_cnt = recordManager.trimRecords( settings.getHistorySize(), false );
                        // The number of trimmed records is subtracted from the sent count.
                        history.reduceSentCount( trim_cnt );
                    }
                }
                catch( SQLException e )
                {
                    // A trim failure is recorded but the insert below still runs. If the insert
                    // fails too, its exception replaces this one.
                    result = e;
                    LOG.info( "DB-Error: %s", result, e.getLocalizedMessage() );
                }

                try
                {
                    ScanResult scanData = scanHolder.getScanData();

                    RecordManager recordManager = new RecordManager( settings.getDatabase() );
                    recordManager.storeScanResult( scanData );
                    LOG.warn( "DATA (TAction_InsertData): %s", scanData );

                    history.getUnsentData().add( recordManager.dataRecord );
                    history.incrementSentCount();
                }
                catch( SQLException e )
                {
                    result = e;
                    LOG.info( "DB-Error: %s", result, e.getLocalizedMessage() );
                }
            }
        }

        // Null means success.
        return result;
    }
}
