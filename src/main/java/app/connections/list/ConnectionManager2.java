package app.connections.list;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.common.AppUtils;
import c.d.a.f.editor.ScanStatus;
import c.d.a.f.editor.StdIOServiceManager;
import c.d.a.f.editor.StdIOServiceManager.CallbackType;
import app.connections.list.SavedState.SessionState;
import app.login.json.ConnectionPhase;
import app.login.json.DisconnectMessage;
import app.login.json.GetConnectionsMessage;
import app.login.json.JsonMessage;
import app.login.json.JsonSender;
import app.login.json.LogMessage;
import app.log.Logger;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.stdio.StdIOBroadcastReceiver;

import device.connection.ConnectionState;
import device.error.ApiException;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * The connection manager class to handle all communication and state.
 */
public class ConnectionManager2 implements StdIOServiceManager.ReceiverProvider
{
    /**
     * The interface is used to inform the using class about changes.
     */
    public interface ConnectionManagerListener
    {
    }


    /**
     * LOGger for this library:
     */
    public static Logger LOG = ConnectionManager.log;

    /**
     * Listener to call on changes:
     */
    public ConnectionManagerListener listener;

    /**
     * the context to access the resources:
     */
    public Context context;

    /**
     * The inner state for the communication. Owned externally.
     */
    public SavedState connectionState;

    /**
     * Manager to access stdIO
     */
    public StdIOServiceManager connectionIO;

    /**
     * The receiver we registered with.
     */
    public StdIOBroadcastReceiver receiver;


    /**
     * Creates an instance.
     *
     * @param context        the context
     * @param connectionState  the application state
     */
    public ConnectionManager2(Context context, SavedState connectionState)
    {
        // Only the application context is kept, so the manager does not hold the activity after it
        // is recreated.
        this.context = null == context ? null : context.getApplicationContext();
        this.connectionState = connectionState;
        this.connectionIO = StdIOServiceManager.getInstance();
        // The receiver keeps the context it was given, which can be the activity. It registers
        // only when the service calls onStdInput.
        this.receiver = new ConnectionReceiver(context);   // just use reference an start receiving later
        this.listener = null;
    }


    /**
     * Executes the commands to disconnect an add-in.
     *
     * @param sAddInId    the identifier of the target
     *
     */
    public void startDisconnect(String sAddInId)
    {
        LOG.warn("++++++ startCommand_Disconnect: %s", sAddInId);

        // The phase and target id are saved first, so that an eCallbackOnDisconnected arriving
        // while the request is pending can resend the same disconnect.
        connectionState.connectionPhase = ConnectionPhase.DISCONNECTFROM;
        connectionState.selectedAddInId = sAddInId;

        AddIn toDelete = ConnectionManager.getInstance().registry.getAddIn(sAddInId);
        if(null != toDelete) {
            // The add-in is only marked for removal here. The registry replaces it when the
            // response arrives.
            toDelete.toDelete = true;
        }

        dispatchCommand(DisconnectMessage.create(context), sAddInId);
    }


    /**
     * Fetches the response if data was received.
     */
    public final void fetchResponse()
    {
        LOG.warn("++++++ fetchResponse");

        // This assumes readData returns a non-null array. A zero-length array logs and parses as
        // empty.
        byte[] abRaw = connectionIO.readData();

        try {
            LOG.warn("++++++ fetchResponse: data received ==> data=%s", (new String(abRaw, 0, abRaw.length, "utf-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        LogMessage response = new LogMessage(context);
        response.parseBytes(abRaw, 0, abRaw.length);

        LOG.warn("++++++ RESPONSE: %s", response);

        // free state:
        connectionState.pending = false;

        List<AddIn> response_list = response.connections;
        // The add-ins in the response replace the whole registry contents.
        ConnectionManager.getInstance().registry.replaceAll(response_list, false);

        // A non-empty message takes priority over the phase, and is shown as the error text.
        if (!response.getErrorMessage().isEmpty()) {
            setConnectionState(SessionState.STARTED, response.getErrorMessage());
        }
        else {
            // The reply answers the request of the current phase.
            switch (connectionState.connectionPhase) {
                case GETCONNECTIONS:
                    setConnectionState(SessionState.STARTED, response.data);
                    break;

                case DISCONNECTFROM:
                    setConnectionState(SessionState.DATA_RECEIVED, null);
                    break;
            }
        }
    }


    /**
     * Closes the instance and detach listener.
     */
    public void shutdown()
    {
        LOG.warn("++++++ shutdown");

        connectionIO.detachListener(this);
    }


    /**
     * Executes the commands to list all connections.
     */
    public void startConnectionsQuery()
    {
        AddInRegistry hConnections = connectionState.registry;

        LOG.warn("++++++ startCommand_Connections: %s", hConnections);

        connectionState.connectionPhase = ConnectionPhase.GETCONNECTIONS;

        dispatchCommand(GetConnectionsMessage.create(context), hConnections);
    }


    /**
     * Prepares and dispatches the command given to the connection.
     *
     * @param command   the object to write to output stream
     * @param hData    data object to handle
     */
    public final void dispatchCommand(JsonSender command, Object hData)
    {
        // The pending flag is set even when nothing is sent yet. Together with connectionPhase, it
        // lets eCallbackOnDisconnected retry the command once the service connection is up.
        connectionState.pending = true;

        if(connectionIO.isActiveListener(this) && connectionIO.isConnectedAndReady()) {

            // prepare the command
            command.send(hData, null);

            // Every sender passed here is a JsonMessage, or this cast throws.
            JsonMessage response = (JsonMessage)command;
            // now we check if error was detected while preparing data
            if (!response.getErrorMessage().isEmpty()) {
                setConnectionState(SessionState.STARTED, response.getErrorMessage());
            }
            else {
                // compute payload and send to server
                LOG.warn("++++++++" + response.payload);
                try {
                    connectionIO.sendData(response.toBytes());
                    setConnectionState(SessionState.DATA_SENT, null);
                } catch (ApiException e) {
                    setConnectionState(SessionState.ERROR,
                            context.getString(R.string.activity_connections_method_error_cannot_send));
                }
            }
        } else {
            LOG.warn("++++++ startup");
            // While not yet attached, the command is deferred. It is re-dispatched from onReceive
            // when the disconnect callback arrives with pending still set.
            connectionIO.attachListener(this);
        }
    }


    /**
     * Internally updates the local state and calls the external listener if needed.
     *
     * @param eState        the new state of the connection
     * @param sMessage      the message for the new state or exception
     */
    public final void setConnectionState(final SessionState eState, String sMessage)
    {
        LOG.warn("++++++ CONNECTION STATE: eState=%s sMessage=%s", eState, sMessage);

        // The listener hears about a state change only when the state differs. The message below
        // is stored and forwarded on every call, including a null message, which clears the error
        // text.
        if (!eState.equals(connectionState.sessionState)) {
            connectionState.sessionState = eState;

            if (null != listener) {
                ((ConnectionsFragment)listener).onStateChanged(eState);
            }
        }

        connectionState.selectedAddInName = sMessage;

        if (null != listener) {
            ((ConnectionsFragment)listener).onError(sMessage);
        }
    }


    /**
     * Handles the state of the connection.
     *
     * @param eDevState
     *            the new state as reported by device
     */
    public final void onIoStateChanged(ConnectionState eDevState)
    {
        LOG.warn("++++++ IO STATE: devState=%s", eDevState);

        switch (eDevState) {
            case UNKNOWN:
                setConnectionState(SessionState.NOT_AVAILABLE, null);
                break;

            case DISABLED:
            // Listening and done both count as a closed session, and a closed session makes the
            // fragment reload the list.
            case STOPPED:
                setConnectionState(SessionState.CLOSED, null);
                break;

            case STARTING:
                setConnectionState(SessionState.STARTING, null);
                break;

            case STARTED:
                setConnectionState(SessionState.STARTED, null);
                break;

            case RECONNECTING:
                // A device that is disconnecting is shown as preparing the next connection, with
                // the "sending" wait text.
                setConnectionState(SessionState.PREPARE_CONNECTION, null);
                break;

            case STOPPING:
                setConnectionState(SessionState.CLOSING, null);
                break;

            default:
                break;
        }
    }


    @Override
    public StdIOBroadcastReceiver getReceiver()
    {
        return receiver;
    }


    /**
     * The specialized receiver to receive messages from service.
     */
    public class ConnectionReceiver extends StdIOBroadcastReceiver
    {
        // members:

        /** The context to register with */
        public Context context;

        /** True if registered */
        public boolean registered;


        /**
         * Contructor.
         *
         * @param context the context to use
         */
        public ConnectionReceiver(Context context)
        {
            this.context = context;
            this.registered = false;
        }


        /*
         * (non-Javadoc)
         * @see com.milerio.android.bluescanner.stdio.StdIOBroadcastReceiver#onStdInput()
         */
        @Override
        public void onStdInput()
        {
            // register for all callback types
            IntentFilter intentFilter = new IntentFilter();
            // Each action string is the qualified enum name, which is the same form parseEnumParam
            // reads back in onReceive.
            for (CallbackType type : CallbackType.values()) {
                intentFilter.addAction(AppUtils.getQualifiedEnumName(type));
            }
            // From API 33 registered as not exported, so only this app's callbacks are received.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, intentFilter);
            }
            // This flag guards onStdClose, so that it only unregisters after a register has
            // happened.
            registered = true;
        }


        /*
         * (non-Javadoc)
         * @see com.milerio.android.bluescanner.stdio.StdIOBroadcastReceiver#onStdClose()
         */
        @Override
        public void onStdClose()
        {
            try {
                if (registered) {
                    context.unregisterReceiver(this);
                    registered = false;
                }
            } catch (IllegalArgumentException e) {
                // Ignore
            }
        }


        /*
         * (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context ignore, Intent intent)
        {
            String sAction = intent.getAction();
            Bundle bundle = intent.getExtras();
            // parseEnumParam must return a non-null value, because switching on a null enum throws
            // a NullPointerException.
            CallbackType callback = AppUtils.parseEnumParam(CallbackType.class, sAction);

            LOG.warn("++++++ Callback received: %s", callback);

            switch (callback) {
                case CALLBACK_RESPONSE_AVAILABLE:
                    fetchResponse();
                    break;

                case CALLBACK_DEVICE_ERROR:
                    setConnectionState(SessionState.ERROR,
                                    context.getString(R.string.activity_connections_method_error_cannot_send));
                    // After a send failure the manager detaches from the service. The next query
                    // then attaches it again.
                    shutdown();
                    break;

                case CALLBACK_DEVICE_STATE_CHANGED:
                    if (null != bundle) {
                        final ConnectionState eDevState = (ConnectionState)bundle.getSerializable(StdIOServiceManager.deviceStateExtra);

                        if (null != eDevState) {
                            onIoStateChanged(eDevState);
                        }
                    }
                    break;

                case CALLBACK_IO_STATE_CHANGED: {
                    final ScanStatus status = connectionIO.getLastStatus();

                    // check for exception
                    final Exception eError = status.getException();
                    LOG.info("++++++ Exception: %s", (null != eError ? eError.getLocalizedMessage() : null));
                    LOG.info("++++++ Message: %s", status.getMessageCode());

                    // get error string to display
                    // based on static code or exception
                    String sError = null;
                    // An exception message takes priority over the status code. A success status
                    // is not routed through the error state.
                    if (null != eError) {
                        sError = eError.getLocalizedMessage();
                    }
                    else {
                        switch (status.getState()) {
                            case SERVER_ERROR:
                            case ADDIN_ERROR:
                                if (null != status.getError()) {
                                    sError = status.getDisplayText(context, false, false);
                                }
                                break;

                            case READY:
                                // a successful status is not an error
                                break;

                            default:
                                // do nothing
                                break;
                        }
                    }
                    LOG.info("++++++ sError: %s", sError);

                    if (!TextUtils.isEmpty(sError)) {
                        setConnectionState(SessionState.ERROR, sError);
                    }
                    break;
                }
                case CALLBACK_DEVICE_CONNECTED: {
                    // The command that waited for the device is sent once it is ready.
                    // This resends a command that was deferred or interrupted. Once fetchResponse
                    // has cleared pending, a disconnect does nothing.
                    if (connectionState.pending) {
                        switch (connectionState.connectionPhase) {
                            case GETCONNECTIONS:
                                startConnectionsQuery();
                                break;

                            case DISCONNECTFROM:
                                startDisconnect(connectionState.selectedAddInId);
                                break;
                        }
                    }
                    break;
                }
                default:
                    LOG.fine("++++++ Internal Error: Invalid Callback Type: %s", callback);
                    break;
            }
        } // onReceive

    } // ConnectionReceiver

} // ConnectionManager2
