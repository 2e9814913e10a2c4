/*
 * Keeps one shared manager that binds to the history service through HistoryServiceConnector and
 * turns the service's callback broadcasts into ConnectionListener calls. register stores the
 * listener and registers CallbackReceiver for every CallbackType action. If the service is already
 * connected, register reports a history change and flushes pendingData; otherwise it starts a
 * bind. Scan data held in pendingData goes out as an ADD_SCANDATA broadcast, either at that point
 * or when SERVICE_CONNECTED arrives. The listener, service and pendingData fields are plain shared
 * fields read by both the receiver and the public methods.
 */
package app.history.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import app.history.store.DataRecord;
import app.action.processor.HistoryState;
import app.history.client.CallbackContract.CallbackStatus;
import app.history.client.CallbackContract.CallbackType;
import scan.manager.ScanResult;
import c.d.a.f.editor.ScanStatus;
import c.d.a.f.editor.StdIOServiceManager;
import app.common.AppUtils;
import app.log.LogManager;
import app.log.Logger;

/**
 * Manages the connection to the history manager service and the sending of data from the scanners
 */
public class ConnectionManager {

    public static final Logger LOG = LogManager.getLogger("HistoryManager");

    /**
     * A listener interface, to be notified of events of the HistoryManagerService and when
     * requested data is available
     */
    public interface ConnectionListener {
        /**
         * When the broadcast has no extras, data is null and classification is UNHANDLED; if
         * extras exist but lack a key, Bundle returns null or false for it.
         */
        void onResponse(DataRecord data, CallbackStatus classification, boolean errorNotification);

        /**
         * When the service reports an error
         */
        void onError(String message);

        /**
         * When cached scan data has been submitted
         */
        void onScanDataSubmitted(ScanResult scanData);

        /**
         * When the history manager service has been connected
         */
        void onServiceConnected();

        /**
         * When the history has changed
         */
        void onHistoryChanged();

        /**
         * When a StdIO event is reported by the service
         */
        void onStdioEvent(StdIOServiceManager.CallbackType type, ScanStatus status);
    }


    /**
     * Created lazily by getInstance; the public constructor can still make separate instances with
     * their own connector and receiver.
     */
    public static ConnectionManager instance = null;

    public HistoryServiceConnector service = null;
    public CallbackReceiver callbackReceiver = null;
    public ConnectionListener listener = null;

    /**
     * Scan data cached until it is submitted
     */
    public ScanResult pendingData = null;


    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }


    /**
     * Each manager owns one connector and one receiver for its whole life; the listener stays null
     * until register supplies one.
     */
    public ConnectionManager() {
        this.service = new HistoryServiceConnector();
        this.callbackReceiver = new CallbackReceiver();
        this.listener = null;
    }


    /**
     * The receiver is registered before bind so the SERVICE_CONNECTED broadcast sent after the
     * bind completes reaches it.
     */
    public void register(Context ctx, ConnectionListener listener) {
        LOG.error("register()");
        this.listener = listener;
        this.callbackReceiver.registerReceiver(ctx);

        // An already-connected service sends no SERVICE_CONNECTED, so the listener is told to
        // refresh and pending data is flushed here.
        if (this.service.getState() == ConnectionState.CONNECTED) {
            if (this.listener != null) {
                this.listener.onHistoryChanged();
            }
            this.submitPendingData(ctx);

        } else {
            // bind only acts from DISCONNECTED, so calling register while the state is CONNECTING
            // starts no second bind.
            this.service.bind(ctx);
        }
    }


    /**
     * Full teardown: the connector's unbind also detaches the data-store listener and shuts the
     * service down.
     */
    public void unregister(Context ctx) {
        LOG.error("unregister()");
        this.listener = null;
        this.callbackReceiver.unregisterReceiver(ctx);
        this.service.unbind(ctx);
    }


    /**
     * Stops callbacks but leaves the service bound, so a later register finds CONNECTED and gets
     * onHistoryChanged instead of a new bind.
     */
    public void unregisterListener(Context ctx) {
        LOG.error("unregisterListener()");
        this.listener = null;
        this.callbackReceiver.unregisterReceiver(ctx);
    }


    /**
     * @return true if the HistoryManagerService is connected
     */
    public boolean isConnected() {
        return (this.service.getState() == ConnectionState.CONNECTED);
    }


    /**
     * @return The current {@link HistoryState} of the service
     * @throws ConnectionException If the service is not connected yet
     */
    public HistoryState getHistoryState() throws ConnectionException {
        // Throws ConnectionException unless the connector's state is CONNECTED.
        return this.service.getHistoryState();
    }



    /**
     * Does nothing when pendingData is null, so repeated calls broadcast a given result only once;
     * the listener gets the same object before the field is cleared.
     */
    public final void submitPendingData(Context ctx) {
        if (pendingData != null) {
            LOG.error("cached data submitted");

            HistoryServiceConnector.broadcastScanData(ctx, pendingData);

            if (this.listener != null) {
                listener.onScanDataSubmitted(pendingData);
            }
            pendingData = null;
        }
    }


    /**
     * Just a receiver that will receive the callback broadcasts of the HistoryManagerService
     */
    public class CallbackReceiver extends BroadcastReceiver {

        /**
         * Adds one action per CallbackType; from API 33 the receiver is registered as not
         * exported, so only broadcasts from this app are delivered.
         */
        public final void registerReceiver(Context ctx) {
            IntentFilter intentFilter = new IntentFilter();

            CallbackType[] executions = CallbackType.values();
            for (CallbackType excecution : executions) {
                intentFilter.addAction(AppUtils.getQualifiedEnumName(excecution));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ctx.registerReceiver(this, intentFilter);
            }
        }


        /**
         * Unregistering a receiver that is not registered throws IllegalArgumentException, which
         * is swallowed so this can be called in any order; a null context is ignored.
         */
        public final void unregisterReceiver(Context ctx) {
            try {
                if (ctx != null) {
                    ctx.unregisterReceiver(this);
                }
            } catch (IllegalArgumentException e) {
                // receiver was not registered
            }
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            // The action string is mapped back to its CallbackType through
            // AppUtils.parseEnumParam.
            CallbackType callback = AppUtils.parseEnumParam(CallbackType.class, intent.getAction());
            Bundle extrasBundle = intent.getExtras();

            LOG.warn("%s.onReceive: Callback = '%s'", CallbackReceiver.class.getSimpleName(), callback);
            switch (callback) {
                case HISTORY_CHANGED:
                    LOG.error("### History changed");
                    if (listener != null) {
                        listener.onHistoryChanged();
                    }
                    break;

                case RESPONSE_RECEIVED:
                    DataRecord dataRecord = null;
                    // These defaults are what the listener receives when the intent carries no
                    // extras.
                    CallbackStatus classification = CallbackStatus.UNHANDLED;
                    boolean errorNotification = false;

                    if (extrasBundle != null) {
                        dataRecord = extrasBundle.getParcelable(CallbackContract.EXTRA_DBDATA);
                        classification = (CallbackStatus) extrasBundle.getSerializable(CallbackContract.EXTRA_CALLBACK_CLASSIFICATION);
                        errorNotification = extrasBundle.getBoolean(CallbackContract.EXTRA_ERROR_NOTIFICATION);
                    }

                    LOG.error("### Response received: '%s'", dataRecord);
                    if (listener != null) {
                        listener.onResponse(dataRecord, classification, errorNotification);
                    }
                    break;

                case SERVICE_CONNECTED:
                    LOG.error("### Service connected");
                    if (listener != null) {
                        listener.onServiceConnected();
                    }

                    // Pending data is broadcast first, then the service is asked to start sending;
                    // a ConnectionException from that request is only logged.
                    submitPendingData(context);
                    try {
                        service.startSendScanData();

                    } catch (ConnectionException e) {
                        LOG.debug("Internal Error: %s", e, new Object[]{e.getLocalizedMessage()});

                    }
                    break;

                case STDIO_EVENT:
                    // A STDIO_EVENT without extras is dropped and the listener is not called.
                    if (extrasBundle != null) {
                        StdIOServiceManager.CallbackType callbackType = (StdIOServiceManager.CallbackType) extrasBundle.getSerializable(CallbackContract.EXTRA_STDIO_CALLBACK);
                        ScanStatus status = extrasBundle.getParcelable(CallbackContract.EXTRA_STDIO_STATE);

                        LOG.error("### StdIO event: %s %s", callbackType, (status != null) ? status.toString() : null);
                        if (listener != null) {
                            listener.onStdioEvent(callbackType, status);
                        }
                    }
                    break;

                case ERROR_OCCURRED:
                    Exception e = null;

                    if (extrasBundle != null) {
                        e = (Exception) extrasBundle.getSerializable(CallbackContract.EXTRA_ERROR);
                    }
                    LOG.error("### Error occurred: %s", (e != null) ? e.getMessage() : null);
                    // The listener hears about an error only when an exception was attached under
                    // EXTRA_ERROR.
                    if (listener != null && e != null) {
                        listener.onError(e.getLocalizedMessage());
                    }
                    break;

                // Only logged; the connection state itself is set to DISCONNECTED by
                // HistoryServiceConnection.
                case SERVICE_DISCONNECTED:
                    LOG.error("### Service disconnected");
                    break;

                default:
                    LOG.info("%s.onReceive: unhandled action '%s'", CallbackReceiver.class.getSimpleName(), callback);
                    break;
            }
        }

    }


}
