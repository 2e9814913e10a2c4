/*
 * Turns requests (start, new scan data, send next, sent-status update) into typed actions for
 * createAction, and wraps I/O service events into broadcast callbacks. create builds and
 * initializes the instance. init must come first because every other method relies on the context
 * and history it stores. Finished tasks report back through handleCallback, which calls sendData
 * and notifyHistoryChanged to continue the chain.
 */
package app.action.processor;

import android.content.Context;
import android.os.Bundle;

import app.history.client.CallbackContract;
import app.history.client.CallbackContract.CallbackType;
import app.action.tasks.Action;
import app.action.tasks.Action.ActionType;
import c.d.a.f.editor.ScanStatus;
import c.d.a.f.editor.StdIOServiceManager;
import scan.manager.ScanResult;

/** Public action processor class. */
public class ActionProcessor extends ActionProcessorBase
{
    /** Creates and inits an action processor. */
    public static ActionProcessor create( Context context, HistoryState history )
    {
        ActionProcessorBase result = null;

        try
        {
            // Needs a public no-argument constructor. Both reflective failures surface as
            // IllegalStateException, so callers never handle a checked exception.
            result = ActionProcessor.class.newInstance();
            result.init( context, history );
        }
        catch( InstantiationException e )
        {
            throw new IllegalStateException( "Internal Error: createInstance of TActionProcessor_Base fails!" );
        }
        catch( IllegalAccessException e )
        {
            throw new IllegalStateException( "Internal Error: createInstance of TActionProcessor_Base fails!" );
        }

        // The cast holds because the instance was created from ActionProcessor.class.
        return (ActionProcessor) result;
    }


    /** Adds data. */
    public void addScanData( ScanResult data )
    {
        LOG.warn( "+++ %s.startAction_addScanData", ActionProcessor.class.getSimpleName() );

        ArgumentMap params = new ArgumentMap();
        // createAction reads the scan result back under this same key for INSERT_DATA.
        params.putValue( Action.EXTRA_SCANDATA, data );

        createAction( ActionType.INSERT_DATA, params );
    }


    /** Begins processing. */
    public void start()
    {
        LOG.warn( "+++ %s.start", ActionProcessor.class.getSimpleName() );
        // Null is fine here because the PREPARE_DATA branch never reads params.
        createAction( ActionType.PREPARE_DATA, null );
    }


    /** Sends next scan data to peer. */
    public final void sendData()
    {
        createAction( ActionType.SEND_DATA, null );
    }

    /** Sends history changed callback. */
    public final void notifyHistoryChanged()
    {
        sendCallback( CallbackType.HISTORY_CHANGED, null );
    }

    /** Sends an I/O service event. */
    public final void sendCallback( StdIOServiceManager.CallbackType serviceCallback, Bundle params )
    {
        ScanStatus serviceStatus = null;
        if( params != null )
            serviceStatus = (ScanStatus) params.getParcelable( StdIOServiceManager.ioStateExtra );

        Bundle serviceParams = new Bundle();
        serviceParams.putSerializable( CallbackContract.EXTRA_STDIO_CALLBACK, serviceCallback );
        // Without a status bundle, the state extra is put as null.
        serviceParams.putParcelable( CallbackContract.EXTRA_STDIO_STATE, serviceStatus );

        sendCallback( CallbackType.STDIO_EVENT, serviceParams );
    }

    /** Updates delivery status. */
    public final void updateSentData( Bundle params )
    {
        ScanStatus serviceStatus = null;
        if( params != null )
            serviceStatus = (ScanStatus) params.getParcelable( StdIOServiceManager.ioStateExtra );

        // update sent data state
        ActionType action_type = ActionType.UPDATE_SENT_DATA;
        ArgumentMap actionParams = new ArgumentMap();
        actionParams.putValue( StdIOServiceManager.ioStateExtra, serviceStatus );

        // When this task finishes, handleCallback checks the data state and either waits for a
        // response or sends the next data.
        createAction( action_type, actionParams );
    }
}
