/*
 * Binds to the local HistoryService and forwards commands to it, guarding each command with a
 * synchronized ConnectionState. bind moves the state from DISCONNECTED to CONNECTING.
 * HistoryServiceConnection then sets service, registers a CommandReceiver and moves the state to
 * CONNECTED. unbind tears these down and returns to DISCONNECTED. Commands arrive either as direct
 * calls or as CommandType broadcasts; CommandReceiver calls the same methods and logs any
 * ConnectionException instead of passing it on.
 */
package app.history.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.milerio.android.bluescanner.historyservice.service.HistoryService;

import app.action.processor.HistoryState;
import scan.manager.ScanResult;
import app.common.AppUtils;
import app.log.Logger;

public class HistoryServiceConnector implements CallbackContract {

    public static final Logger LOG = HistoryService.LOG;

    /**
     * Set by HistoryServiceConnection when the bind completes.
     */
    public HistoryService service = null;
    public ConnectionState state = ConnectionState.DISCONNECTED;
    /**
     * One instance is reused for every bind and unbind, since unbindService must receive the same
     * ServiceConnection that was bound.
     */
    public HistoryServiceConnection serviceConnection = new HistoryServiceConnection(this);
    /**
     * Exists only after a bind has completed; releaseReceiver and unbind clear it.
     */
    public CommandReceiver receiver = null;


    public synchronized ConnectionState getState() {
        return this.state;
    }


    public synchronized void setState(ConnectionState state) {
        this.state = state;
    }


    /**
     * Acts only from DISCONNECTED; if bindService returns false, the state stays DISCONNECTED and
     * a later bind can try again.
     */
    public void bind(Context context) {
        LOG.error("+++ %s.bind", HistoryServiceConnector.class.getSimpleName());
        if (this.state == ConnectionState.DISCONNECTED) {
            Intent intent = new Intent(context.getApplicationContext(), HistoryService.class);

            boolean serviceFound = context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);

            if (serviceFound) {
                this.setState(ConnectionState.CONNECTING);
                LOG.error("+++ Connecting to service %s", HistoryService.class.getSimpleName());

            } else {
                LOG.info("+++ Cannot connect to service %s!", HistoryService.class.getSimpleName());

            }
        }
    }


    public void unbind(Context context) {
        LOG.error("+++ %s.unbind", HistoryServiceConnector.class.getSimpleName());
        // CONNECTING (ordinal 1) and CONNECTED (ordinal 2) pass this check, and DISCONNECTED
        // (ordinal 0) does not, so a bind still in progress is also undone.
        if (this.state.ordinal() >= ConnectionState.CONNECTING.ordinal()) {
            if (this.service != null) {
                this.service.getDataStore().detachListener(this.service.getHistoryState());
                this.service.shutdown();
            }
            if (this.receiver != null) {
                this.receiver.unregister();
                this.receiver = null;
            }
            // An IllegalArgumentException from unbindService is only logged, and the state still
            // ends as DISCONNECTED.
            try {
                context.unbindService(this.serviceConnection);

            } catch (IllegalArgumentException e) {
                LOG.warn("+++ %s.unbindService failed: %s", HistoryServiceConnector.class.getSimpleName(), e.getMessage());

            }
            this.setState(ConnectionState.DISCONNECTED);
            LOG.error("+++ Disconnecting from service %s", HistoryService.class.getSimpleName());

        }
    }


    /**
     * Safe to call repeatedly; HistoryServiceConnection calls it before installing a new receiver.
     */
    public final void releaseReceiver() {
        if (this.receiver != null) {
            this.receiver.unregister();
            this.receiver = null;
        }
    }


    /**
     * Each of the four command methods below throws ConnectionException unless the state is
     * CONNECTED, and otherwise delegates to the service.
     */
    public void startSendScanData() throws ConnectionException {
        LOG.error("+++ %s.startProcess_SendScanData", HistoryServiceConnector.class.getSimpleName());
        if (this.getState() != ConnectionState.CONNECTED) {
            throw new ConnectionException("Internal Error: Service not connected.");
        } else {
            service.startProcessSendScanData();
        }
    }


    public void cancelProcess() throws ConnectionException {
        LOG.error("+++ %s.cancelProcess", HistoryServiceConnector.class.getSimpleName());
        if (this.getState() != ConnectionState.CONNECTED) {
            throw new ConnectionException("Internal Error: Service not connected.");
        } else {
            service.cancelProcess();
        }
    }


    public void addScanData(ScanResult scanData) throws ConnectionException {
        LOG.error("+++ %s.addScanData", HistoryServiceConnector.class.getSimpleName());
        if (this.getState() != ConnectionState.CONNECTED) {
            throw new ConnectionException("Internal Error: Service not connected.");
        } else {
            service.addScanData(scanData);
        }
    }


    public HistoryState getHistoryState() throws ConnectionException {
        LOG.error("+++ %s.getHistoryState", HistoryServiceConnector.class.getSimpleName());
        if (this.getState() != ConnectionState.CONNECTED) {
            throw new ConnectionException("Internal Error: Service not connected.");
        } else {
            return service.getHistoryState();
        }
    }


    /**
     * Static, so it needs only a Context. Delivery is limited to the caller's package, and the
     * ScanResult travels under EXTRA_SCANDATA to a CommandReceiver registered for ADD_SCANDATA.
     */
    public static void broadcastScanData(Context ctx, ScanResult scanData) {
        Intent intent = new Intent(AppUtils.getQualifiedEnumName(CommandType.ADD_SCANDATA));
        intent.putExtra(CallbackContract.EXTRA_SCANDATA, scanData);
        intent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intent);
    }


    public class CommandReceiver extends BroadcastReceiver {
        /**
         * In practice this is the bound service, and it is used for both register and unregister.
         */
        public Context context;


        public CommandReceiver(Context context) {
            super();
            this.context = context;

        }


        /**
         * The IllegalArgumentException for a receiver that is not registered is ignored, so
         * unregister can be called more than once.
         */
        public final void unregister() {
            try {
                if (context != null) {
                    this.context.unregisterReceiver(this);
                }
            } catch (IllegalArgumentException e) {
                // NOP
            }
        }


        /**
         * Adds one action per CommandType; from API 33 the receiver is not exported.
         */
        public final void register() {
            IntentFilter intentFilter = new IntentFilter();

            CommandType[] commands = CommandType.values();
            for (CommandType command : commands) {
                intentFilter.addAction(AppUtils.getQualifiedEnumName(command));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                this.context.registerReceiver(this, intentFilter);
            }
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            CommandType command = AppUtils.parseEnumParam(CommandType.class, intent.getAction());

            Bundle extrasBundle = intent.getExtras();
            ScanResult scanData = null;

            LOG.trace("%s.onReceive: Command = '%s'", CommandReceiver.class.getSimpleName(), command);
            try {
                switch (command) {
                    case START_PROCESS__SEND_SCAN_DATA:
                        HistoryServiceConnector.this.startSendScanData();
                        break;

                    case CANCEL_PROCESS:
                        HistoryServiceConnector.this.cancelProcess();
                        break;

                    case ADD_SCANDATA:
                        // Without extras, scanData stays null and is passed on to addScanData as
                        // null.
                        if (extrasBundle != null) {
                            scanData = extrasBundle.getParcelable(EXTRA_SCANDATA);
                        }
                        HistoryServiceConnector.this.addScanData(scanData);
                        break;

                    default:
                        LOG.info("%s.onReceive: unhandled command '%s'", this.getClass().getSimpleName(), command);
                        break;
                }

            } catch (ConnectionException e) {
                LOG.debug("Internal Error: %s", e, new Object[]{e.getLocalizedMessage()});

            }
        }

    }


}
