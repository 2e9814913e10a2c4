/*
 * Android ServiceConnection that fills in its owning HistoryServiceConnector when a bind completes
 * and updates it when the service goes away. Each change is announced as a callback broadcast.
 */
package app.history.client;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.milerio.android.bluescanner.historyservice.service.HistoryService;

import app.config.AppConfig;
import app.history.client.CallbackContract.CallbackType;
import app.common.AppUtils;
import app.log.Logger;

public class HistoryServiceConnection implements ServiceConnection {

    public static final Logger LOG = HistoryService.LOG;

    public HistoryServiceConnector owner = null;
    public AppConfig settings = null;


    public HistoryServiceConnection(HistoryServiceConnector owner) {
        this.owner = owner;
        this.settings = AppConfig.getInstance();
    }


    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Any old command receiver is released before the service is replaced; the new
        // CommandReceiver uses the service as its Context.
        HistoryService.LocalBinder binder = (HistoryService.LocalBinder) service;
        this.owner.releaseReceiver();
        this.owner.service = binder.getService();
        this.owner.receiver = this.owner.new CommandReceiver(this.owner.service);
        this.owner.receiver.register();
        // The state is set to CONNECTED before the SERVICE_CONNECTED broadcast, because
        // ConnectionManager's handler calls startSendScanData, which throws in any other state.
        this.owner.setState(ConnectionState.CONNECTED);

        // The data-store listener is attached only when AppConfig reports the connection as
        // active.
        boolean activated = this.settings.isConnectionActive();
        LOG.error("+++ Service %s connected, activated=%s", className.getClassName(), activated);
        if (activated) {
            HistoryService service1 = this.owner.service;
            if (service1 != null) {
                service1.getDataStore().attachListener(service1.getHistoryState());
            }
        }

        this.sendCallbackBroadcast(CallbackType.SERVICE_CONNECTED);
    }


    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Detaches the data-store listener; owner.service keeps its value, so the broadcast below
        // is still sent through that service object.
        HistoryService service = this.owner.service;
        if (service != null) {
            service.getDataStore().detachListener(service.getHistoryState());
        }

        this.owner.setState(ConnectionState.DISCONNECTED);

        LOG.error("+++ Service %s disconnected", className.getClassName());
        this.sendCallbackBroadcast(CallbackType.SERVICE_DISCONNECTED);
    }


    /**
     * The action comes from the enum's class and name, and delivery is limited to the service's
     * package; owner.service must be set before this is called.
     */
    public final void sendCallbackBroadcast(CallbackType callback) {
        Intent intent = new Intent(AppUtils.getQualifiedName(callback.getClass(), callback.name()));
        intent.setPackage(this.owner.service.getPackageName());
        this.owner.service.sendBroadcast(intent);
    }


}
