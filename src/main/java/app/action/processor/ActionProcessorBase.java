/*
 * Runs the action chain. createAction builds the task for an action type, gives it the shared
 * history, stores it in the history buffer under its id and starts it on the AsyncTask thread
 * pool. Each finished task broadcasts its result type with its id. The inner receiver, registered
 * in init, maps that broadcast back to a ResultType and calls handleCallback. handleCallback
 * removes the task from the buffer, reports any error and picks the next action from the result
 * type and the data state machine. It casts this to ActionProcessor, so it relies on that
 * subclass.
 */
package app.action.processor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import app.action.processor.DataStateMachine.DataStep;
import app.history.client.CallbackContract;
import app.history.client.CallbackContract.CallbackStatus;
import app.history.client.CallbackContract.CallbackType;
import app.action.tasks.Action;
import app.action.tasks.Action.ActionType;
import app.action.tasks.Action.ExecutionType;
import app.action.tasks.Action.ResultType;
import app.action.tasks.ActionTask;
import app.action.tasks.InsertDataTask;
import app.action.tasks.PeerResponseTask;
import app.action.tasks.PrepareDataTask;
import app.action.tasks.SendDataTask;
import app.action.tasks.UpdateSentDataTask;
import app.action.tasks.WaitForResponseTask;
import app.common.AppUtils;
import app.config.AppConfig;
import app.log.LogManager;
import app.log.Logger;
import c.d.a.f.editor.ScanStatus;
import c.d.a.f.editor.StdIOServiceManager;
import com.milerio.android.bluescanner.historyservice.HistoryStdIOBroadcastReceiver;
import scan.manager.ScanResult;

import java.util.concurrent.RejectedExecutionException;

/** Base class for all action processors. */
public abstract class ActionProcessorBase implements HistoryListener, HistoryStdIOBroadcastReceiver.Callback
{
    /** Class logger */
    public static final Logger LOG = LogManager.getLogger( "Acme TActionProcessor" );

    /** Call back receiver class */
    public class CallbackReceiver extends BroadcastReceiver
    {
        /** data context */
        public Context context = null;

        /** TRUE, if receiver is registered */
        public boolean registered = false;


        /** CallbackReceiver constructor. */
        public CallbackReceiver( Context context )
        {
            super();
            // Register and unregister both use this context, so the receiver is removed from the
            // same context it was added to.
            this.context = context;
            this.registered = false;
        }

        /** Handles a received Action-Callback. */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Stays null for an action string that is not a ResultType, so such broadcasts are
            // logged and dropped.
            ResultType type = null;
            String callback_type = intent.getAction();

            if( AppUtils.isValidEnumParam( ResultType.class, callback_type ) )
                type = AppUtils.parseEnumParam( ResultType.class, callback_type );
            else
                LOG.fine( "Internal Error: Invalid Callback Type: %s", callback_type );

            // The extras carry the action id and the cancelled flag written by
            // ActionTask.broadcastResult.
            if( type != null )
            {
                // handle callback
                handleCallback( type, intent.getExtras() );
            }
        }


        /** Registers this receiver. */
        public final void register()
        {
            IntentFilter filter = new IntentFilter();
            // Adds one filter action per ResultType constant, so a new constant is received
            // without further changes here.
            for( ResultType type : ResultType.values() )
                filter.addAction( AppUtils.getQualifiedEnumName( type ) );

            // The flag parameter exists only from Tiramisu on. RECEIVER_NOT_EXPORTED keeps
            // broadcasts from other apps out.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
                context.registerReceiver( this, filter, Context.RECEIVER_NOT_EXPORTED );
            else
                context.registerReceiver( this, filter );
            // The flag lets unregister run any number of times, because only the first call after
            // register reaches the context.
            registered = true;
        }


        /** Unregisters the given receiver if registered. */
        public static void unregisterCallback( CallbackReceiver callbackReceiver )
        {
            callbackReceiver.unregister();
        }

        /** Unregisters this receiver if registered. */
        public final void unregister()
        {
            try
            {
                if( registered )
                {
                    // If the context does not hold this receiver, the resulting
                    // IllegalArgumentException is caught and ignored below.
                    context.unregisterReceiver( this );
                    registered = false;
                }
            }
            catch( IllegalArgumentException e )
            {
                // receiver not registered
            }
        }
    }


    /** Data context */
    public Context context = null;

    /** Callback receiver */
    public CallbackReceiver callbackReceiver = null;

    /** Application settings */
    public AppConfig settings = AppConfig.getInstance();

    /** Scan history. */
    public HistoryState history = null;


    /** Initializes this action processor. */
    public void init( Context context, HistoryState history )
    {
        LOG.warn( "+++ %s.init", getClass().getSimpleName() );

        // createAction, sendCallback and handleCallback all read these fields, so init must run
        // before them.
        this.context = context;
        this.history = history;

        callbackReceiver = new CallbackReceiver( context );
        // Makes this processor the callback of the history's I/O broadcast receiver.
        this.history.receiver.setCallback( this );
        // Registered last, so a result that arrives right away already finds context and history
        // set.
        callbackReceiver.register();
    }

    /** Creates an action of the given type. */
    public void createAction( ActionType type, ArgumentMap params )
    {
        LOG.trace( "++++ createAction: %s", type );
        // Stays null for an unhandled type, so nothing is stored or started.
        ActionTask action = null;

        switch( type )
        {
            case PREPARE_DATA:
            {
                action = new PrepareDataTask( context );
                break;
            }
            case INSERT_DATA:
            {
                // INSERT_DATA needs non-null params holding EXTRA_SCANDATA, and null params throw
                // a NullPointerException here. Only this branch and UPDATE_SENT_DATA read params.
                ScanResult scanData = (ScanResult) params.getValue( Action.EXTRA_SCANDATA );
                action = new InsertDataTask( context, scanData );
                break;
            }
            case SEND_DATA:
            {
                action = new SendDataTask( context );
                break;
            }
            case WAIT_FOR_RESPONSE:
            {
                action = new WaitForResponseTask( context, settings.getHistoryResponseTimeout() );
                break;
            }
            case UPDATE_SENT_DATA:
            {
                ScanStatus state = null;
                if( params != null )
                    state = (ScanStatus) params.getValue( StdIOServiceManager.ioStateExtra );
                // The task receives only the error of the reported status (or null without a
                // status), plus the send-error limit and response timeout from settings.
                action = new UpdateSentDataTask( context, (state != null) ? state.getError() : null, settings.getSendErrorsMax(),
                                settings.getHistoryResponseTimeout() );
                break;
            }
            case PROCESS_PEER_RESPONSE:
            {
                action = new PeerResponseTask( context, settings.getResponseNotAfterMs(), settings.getResponseCharset(),
                                history.createLogMessage() );
                break;
            }
            default:
                // Every current ActionType constant has a case, so this only logs constants added
                // later.
                LOG.info( "%s.onReceive: unhandled action type '%s'", ActionProcessor.class.getSimpleName(), action );
        }

        if( action != null )
        {
            // Set before execution because the tasks synchronize on history in doInBackground, and
            // a null would fail there.
            action.history = history;
            // Stored under its actionId before it starts, so handleCallback can look it up and
            // remove it when the result broadcast arrives.
            history.getHistoryBuffer().add( action );

            // Fixed to PARALLEL, so the SERIAL branch is never taken and tasks may run at the same
            // time. The data tasks coordinate by locking history.
            ExecutionType execType = ExecutionType.PARALLEL;

            try
            {
                switch( execType )
                {
                    case PARALLEL:
                    {
                        action.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
                        break;
                    }
                    case SERIAL:
                    {
                        action.executeOnExecutor( AsyncTask.SERIAL_EXECUTOR );
                        break;
                    }
                    default:
                    {
                        ActionTask.LOG.info( "Internal Error: Unhandled execution type: %s", execType );
                    }
                }
            }
            catch( RejectedExecutionException e )
            {
                // A rejected start is only logged, and the caller continues without an exception.
                ActionTask.LOG.info( "Internal Error: Too many actions started!", execType );
            }
        }
    }

    /** Sends a callback. */
    public synchronized void sendCallback( CallbackType type, Bundle params )
    {
        LOG.warn( "+++ sendCallback: callback=%s bdl=%s", type, params );

        // send callback
        Intent callbackIntent = new Intent( AppUtils.getQualifiedName( type.getClass(), type.name() ) );
        // Limits delivery to this app's own package.
        callbackIntent.setPackage( context.getPackageName() );
        // Without params, the broadcast carries no extras.
        if( params != null )
            callbackIntent.putExtras( params );

        context.sendBroadcast( callbackIntent );
    }

    /** Handles certain callback actions. */
    public void handleCallback( ResultType type, Bundle params )
    {
        LOG.trace( "++++ handleCallback: %s", type );

        // Task ids start at 0, so -1 marks a broadcast without an id.
        long callback_id = -1;
        if( params != null )
            callback_id = params.getLong( Action.EXTRA_ACTION_ID, -1 );

        ActionTask action = null;
        // remove returns the task and drops it, so a second result with the same id finds null.
        if( callback_id >= 0 )
            action = (ActionTask) history.getHistoryBuffer().remove( callback_id );

        ActionProcessor actionProcessor = (ActionProcessor) this;
        DataStateMachine dstate = actionProcessor.history.getDataState();

        // send error callback if required
        Exception exception = (action != null) ? action.error : null;
        // The error callback goes out before the follow-up step chosen below.
        if( exception != null )
        {
            Bundle errorParams = new Bundle();
            errorParams.putSerializable( CallbackContract.EXTRA_ERROR, exception );
            actionProcessor.sendCallback( CallbackType.ERROR_OCCURRED, errorParams );
        }

        switch( type )
        {
            // Prepared or inserted data are announced and then the next data is sent. The same
            // happens after a finished wait.
            case FINISHED_PREPARE_DATA:
            {
                actionProcessor.notifyHistoryChanged();
                actionProcessor.sendData();
                break;
            }
            case FINISHED_INSERT_DATA:
            {
                actionProcessor.notifyHistoryChanged();
                actionProcessor.sendData();
                break;
            }
            // There is no follow-up here. The chain resumes only when updateSentData is called.
            case FINISHED_SEND_DATA:
            {
                // nothing to do
                break;
            }
            case FINISHED_WAIT_FOR_RESPONSE:
            {
                actionProcessor.notifyHistoryChanged();
                actionProcessor.sendData();
                break;
            }
            case FINISHED_UPDATE_SENT_DATA:
            {
                actionProcessor.notifyHistoryChanged();

                // With state WAIT_FOR_RESPONSE a wait task starts, and with WAIT_FOR_DATA the next
                // data is sent. Any other state ends the chain here.
                if( dstate.getState() == DataStep.WAIT_FOR_RESPONSE )
                {
                    actionProcessor.createAction( ActionType.WAIT_FOR_RESPONSE, null );
                }
                else if( dstate.getState() == DataStep.WAIT_FOR_DATA )
                {
                    actionProcessor.sendData();
                }
                break;
            }
            case FINISHED_PROCESS_PEER_RESPONSE:
            {
                // The cast fits only if the removed task is a PeerResponseTask. It is null when
                // the id was missing or already removed, and the check skips that case.
                PeerResponseTask peerTask = (PeerResponseTask) action;
                if( peerTask != null )
                {
                    if( peerTask.state.isProcessed() )
                        actionProcessor.notifyHistoryChanged();

                    // The response is forwarded when the request was classified as anything but
                    // UNHANDLED, or when a response exists.
                    if( (peerTask.state.getRequestType() != CallbackStatus.UNHANDLED) || peerTask.state.isHasResponse() )
                    {
                        Bundle peerParams = new Bundle();
                        peerParams.putParcelable( CallbackContract.EXTRA_DBDATA, peerTask.state.getResponse() );
                        peerParams.putSerializable( CallbackContract.EXTRA_CALLBACK_CLASSIFICATION, peerTask.state.getRequestType() );
                        peerParams.putBoolean( CallbackContract.EXTRA_HAS_RESPONSE, peerTask.state.isHasResponse() );

                        actionProcessor.sendCallback( CallbackType.RESPONSE_RECEIVED, peerParams );
                    }
                }
                break;
            }
            default:
            {
                // Every current ResultType constant has a case, so this only logs constants added
                // later.
                LOG.trace( "Unhandled Action Result: %s", type );
            }
        }
    }
}
