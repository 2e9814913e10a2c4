package app.action.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import app.action.processor.HistoryState;
import app.common.AppUtils;
import app.log.LogManager;
import app.log.Logger;

/** Abstract class for all async running actions. */
public abstract class ActionTask extends AsyncTask<Void, Void, Object> implements Action
{
    /** ActionTask Log file. */
    public static final Logger LOG = LogManager.getLogger( "Acme TAction" );

    /** Application context. */
    public Context context = null;

    /** Action id. */
    public long actionId = 0;

    /** Identifies the result type of this action. */
    public ResultType resultType = null;

    /** Scan history. */
    public HistoryState history = null;

    /** Action exception. */
    public Exception error = null;

    /** Unique Action Id Counter. */
    public static long nextId = 0;


    /** Action-Constructor. */
    public ActionTask( Context context, ActionType type, ResultType result_type )
    {
        // The counter is static and not synchronized, so ids are unique only while tasks are built
        // on one thread; a queue entry with a reused id is replaced.
        this.actionId = nextId++;
        // The application context is kept so a long running task does not hold an activity.
        this.context = (context == null) ? null : context.getApplicationContext();
        this.resultType = result_type;
        this.history = null;
        this.error = null;
    }


    /** Performs action. */
    @Override
    public Exception doInBackground( Void... params )
    {
        LOG.warn( "++++++++ ACTION STARTED: %s", getClass().getSimpleName() );
        return null;
    }

    /** Returns the result type of this action. */
    public ResultType getResultType()
    {
        return resultType;
    }

    /** Broadcasts the result of this action. */
    @Override
    public void onCancelled( Object result )
    {
        // A cancelled task still broadcasts its result, so the processor always removes it from
        // the queue; the result may be null here.
        Exception exception = (Exception) result;
        broadcastResult( getResultType(), exception );
    }

    /** Broadcasts the result of this action. */
    @Override
    public void onPostExecute( Object result )
    {
        Exception exception = (Exception) result;
        broadcastResult( getResultType(), exception );
    }

    /** Cancels this action. */
    @Override
    public void cancelAction()
    {
        this.cancel( false );
    }

    /** Sends results of this action as callback. */
    public void broadcastResult( ResultType type, Exception exception )
    {
        // A null exception never clears an error recorded earlier.
        if( exception != null )
            error = exception;

        Bundle result_params = new Bundle();
        result_params.putLong( Action.EXTRA_ACTION_ID, actionId );
        // The cancelled flag lets receivers tell a cancelled run from a finished one under the
        // same result type.
        result_params.putBoolean( Action.EXTRA_CANCELLED, isCancelled() );

        Intent callbackIntent = new Intent( AppUtils.getQualifiedName( type.getClass(), type.name() ) );
        callbackIntent.setPackage( context.getPackageName() );
        callbackIntent.putExtras( result_params );

        context.sendBroadcast( callbackIntent );
    }
}
