/*
 * Connects the app to a standard-I/O background service. It binds a StdIOClient, creates and
 * starts one device from the stored connection settings, moves bytes through that device, and
 * turns service callbacks into app-wide broadcasts. Registered ReceiverProviders form a queue
 * whose head supplies the broadcast receiver: attaching a provider that becomes the head binds the
 * service, and detaching the head stops the device and unbinds. When the service reports it is
 * connected, the handle is reset to -1 and startDevice creates the device, pushes its settings and
 * prepares it. The callbacks update the shared lastStatus, clientIds and deviceHandle fields, and
 * each status change is announced through sendCallback.
 */
package c.d.a.f.editor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.common.AppUtils;
import app.config.AppConfig;
import app.action.tasks.Action;
import app.connection.BluetoothDeviceSettings;
import app.connection.BluetoothSppSettings;
import app.connection.ConnectionType;
import app.connection.HttpConfig;
import app.connection.ServerSettings;
import app.connection.TcpClientConfig;
import app.connection.TcpServerConfig;
import app.connection.UdpClientConfig;
import app.connection.UdpServerConfig;
import app.connection.WebSocketSettings;
import device.connection.ConnectionState;
import device.connection.DeviceSettings;
import device.error.ApiException;
import device.error.DeviceNotConfiguredException;
import device.error.DeviceNotStartedException;
import device.error.DeviceNotStoppedException;
import device.error.FormatException;
import device.error.InvalidHandleException;
import device.error.MissingKeyException;
import device.error.NoClientConnectedApiException;
import device.error.ServiceNotConnectedException;
import device.error.UnexpectedException;
import app.stdio.platform.ResultStatus;
import app.config.stdio.DeviceConfigStore;
import app.stdio.service.Callbacks;
import app.stdio.service.ServiceState;
import app.stdio.service.StdIOClient;
import app.log.LogManager;
import app.log.Logger;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.stdio.StdIOBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manages the service
 */
public class StdIOServiceManager implements Callbacks.Listener {
    // ------------------------------------------------------------------------------------------------------------
    // ---------------------------------- Public constants ---------------------------------------------------------
    static public String ioStateExtra = AppUtils.getQualifiedName(Action.class, "EXTRA_IO_STATE");
    /**
     * Extra key for the ConnectionState that notifyDeviceStateChanged stores as a Serializable.
     * Like ioStateExtra above, which carries the ScanStatus parcel for error and connection
     * broadcasts, it is qualified with the Action class name so receivers can read it back under
     * the same key.
     */
    static public String deviceStateExtra = AppUtils.getQualifiedName(Action.class, "EXTRA_DEVICE_STATE");
    // ------------------------------------------------------------------------------------------------------------
    // ---------------------------------- Static initialization ----------------------------------------------------
    // default configurations
    static {
        // Each entry pairs a connection type with an address and a port in the form buildDevice
        // expects. Server types carry an empty address because buildDevice passes only the port to
        // their settings. The Bluetooth server takes neither value.
        DeviceConfig[] defaultConfigurations = {
                new DeviceConfig(ConnectionType.BLUETOOTH_CLIENT, "00:00:5E:00:53:01", 0, "Bluetooth client (00:00:5E:00:53:01)", null),
                new DeviceConfig(ConnectionType.BLUETOOTH_SERVER, "", 0, "Bluetooth server", null),
                new DeviceConfig(ConnectionType.HTTP_CLIENT, "httpbin.org/ip?", 80, "HTTP client (httpbin.org/ip)", null),
                new DeviceConfig(ConnectionType.TCP_CLIENT, "127.0.0.1", 9999, "TCP client (:9999)", null),
                new DeviceConfig(ConnectionType.TCP_SERVER, "", 9999, "TCP server (:9999)", null),
                new DeviceConfig(ConnectionType.UDP_CLIENT, "127.0.0.1", 9999, "UDP client (:9999)", null),
                new DeviceConfig(ConnectionType.UDP_SERVER, "", 9999, "UDP server (:9999)", null),
                new DeviceConfig(ConnectionType.WEBSOCKET_CLIENT, "127.0.0.1", 9999, "WebSocket client (:9999)", null),
                new DeviceConfig(ConnectionType.WEBSOCKET_SERVER, "", 9999, "WebSocket server (:9999)", null),
                new DeviceConfig(ConnectionType.WEBSOCKET_CLIENT, "office-demo.example", 443, "Scan-IT to Office (Public Server)", null)
        };
    }

    // ------------------------------------------------------------------------------------------------------------
    // ---------------------------------- Variables ----------------------------------------------------------------
    public static StdIOServiceManager instance = null;
    public static final Logger log = LogManager.getLogger("ACME StdIO Service Manager");

    /**
     * Holds the application context taken in the constructor, never the caller's own context. It
     * is used for binding, broadcasting and string lookups.
     */
    public Context context;
    public AppConfig settings;
    // broadcast receiver of the active listener
    public StdIOBroadcastReceiver receiver = null;

    // service connection
    public StdIOClient client;
    /**
     * Persists the single device configuration: getDevice loads it from here and configureDevice
     * writes it back.
     */
    public DeviceConfigStore connectionHelper;
    // the list of listeners, oldest first; the current listener is at the start.
    public List<ReceiverProvider> listeners = new ArrayList<>();

    // device handle
    public int deviceHandle;

    // list of clients that are currently connected
    public Set<String> clientIds;

    // the last status. the status is set at various places in this application context
    public ScanStatus lastStatus;

    // ------------------------------------------------------------------------------------------------------------
    // ---------------------------------- Constructors -------------------------------------------------------------

    /**
     * Creates a manager (that uses the global device)
     * @param context The context (its application context is used for service bindings, broadcasts and default parameters)
     */
    public StdIOServiceManager(Context context) {
        // Keeping the application context means the service binding and broadcasts are not tied to
        // the lifetime of the component that created the manager.
        this.context = context.getApplicationContext();
        settings = AppConfig.getInstance();

        // while the client is not connected to the service, this variable is null
        client = null;

        // this class is use to save/load the devices
        connectionHelper = new DeviceConfigStore(this.context);

        // while there is now device yet, the device handle is invalid
        deviceHandle = -1;

        // clientIds is initially empty!
        clientIds = new HashSet<>();

        // while there is now device yet, the status and value are not set
        lastStatus = null;
    }

    /**
     * Gets the current instance of device manager service
     * @return The instance of the device manager
     */
    static public StdIOServiceManager getInstance() {
        // Fails fast with a NullPointerException instead of returning null, so callers never get a
        // missing manager back by accident.
        if (instance == null) {
            throw new NullPointerException("Internal Error: StdIOServiceManager instance must be created before use!");
        }

        return instance;
    }


    // ------------------------------------------------------------------------------------------------------------
    // ---------------------------------- Nested Classes -----------------------------------------------------------

    public interface ReceiverProvider {
        /**
         * Supplies the receiver that becomes the manager's active receiver while this provider is
         * at the head of the listener queue.
         */
        StdIOBroadcastReceiver getReceiver();
    }

    /**
     * sendCallback builds each broadcast action from the qualified name of this enum plus the
     * constant's name, so receivers must filter on exactly that string.
     */
    public enum CallbackType {
        CALLBACK_DEVICE_CONNECTED,
        CALLBACK_DEVICE_CONNECTION_FAILED,
        CALLBACK_DEVICE_CONNECTION_LOST,
        CALLBACK_DATA_SEND_SUCCESS,
        CALLBACK_RESPONSE_AVAILABLE,
        CALLBACK_DEVICE_ERROR,
        CALLBACK_DEVICE_STATE_CHANGED,
        CALLBACK_IO_STATE_CHANGED,
        // sent by no device of this version; the history receiver handles them
        CALLBACK_DATA_ENQUEUED,
        CALLBACK_HISTORY_REMOVED
    }

    /**
     * Internal configuration
     */
    public static class DeviceConfig {
        public ConnectionType type;
        public String address;
        public int port;

        /**
         * Only the type, address and port are stored, and buildDevice reads nothing else. The
         * display name and status arguments are not kept.
         */
        public DeviceConfig(ConnectionType type, String address, int port, String displayName, StatusUpdater status) {
            this.type = type;
            this.address = address;
            this.port = port;
        }
    }

    // ------------------------------------------------------------------------------------------------------------
    // ---------------------------------- Public methods -----------------------------------------------------------

    public synchronized boolean isActiveListener(ReceiverProvider listener) {
        // Compares by identity with the head of the queue, so an equal but distinct provider does
        // not count as active. An empty queue yields false.
        return !listeners.isEmpty() && (listeners.get(0) == listener);
    }

    /**
     * Returns true only when the provider ends up at the head of the queue. For example, on an
     * empty queue, adding A returns true and takes A's receiver. Adding B afterwards returns
     * false. Adding A again returns true without fetching its receiver a second time, because
     * duplicates are never appended.
     */
    public final synchronized boolean addListener(ReceiverProvider listener) {
        boolean added = false;

        if (!listeners.contains(listener)) {
            listeners.add(listener);
            added = true;
        }

        boolean result = this.isActiveListener(listener);

        // only a newly added active listener provides the receiver
        if (result && added) {
            receiver = listener.getReceiver();
        }

        return result;
    }

    public final synchronized boolean removeListener(ReceiverProvider listener) {
        // The head check must run before the removal, because afterwards the queue no longer shows
        // whether the departing provider was the one in use.
        boolean wasActiveListener = this.isActiveListener(listener);
        boolean result = listeners.remove(listener);

        // if the active listener has changed, make sure we disconnect from the old and connect to the new one
        if (wasActiveListener && !listeners.isEmpty()) {
            // The next provider is promoted to head and its receiver is taken. A new binding is
            // then requested on the main looper. connectService does nothing while a client still
            // exists, so the binding happens only if detachListener has already cleared the
            // client.
            receiver = listeners.get(0).getReceiver();
            this.connectService(Looper.getMainLooper());
        } else if (wasActiveListener) {
            receiver = null;
        }

        return result;
    }

    /**
     * Binds only when the provider is at the head of the queue. Re-attaching the current head
     * calls connectService again, which returns early while the client is set.
     */
    synchronized public void attachListener(ReceiverProvider listener) {
        if (addListener(listener)) {
            connectService(null);
        }
    }

    synchronized public void detachListener(ReceiverProvider listener) {
        // Disconnecting happens before removal so that stopDevice and onStdClose still reach the
        // receiver of the departing head. removeListener may then rebind for the next provider.
        if (this.isActiveListener(listener)) {
            disconnectService();
        }

        removeListener(listener);
    }

    /**
     * Returns the current device information
     * @return The device type
     */
    synchronized public ConnectionType getDeviceType() {
        // Goes through getDevice, so a missing or unreadable stored configuration is replaced by
        // defaults as a side effect.
        return getDevice().datasourceType;
    }

    public final synchronized int getDeviceHandle()
    {
        return this.deviceHandle;
    }

    /**
     * Gets the current device State
     * @return The device state
     */
    synchronized public ConnectionState getDeviceState() {
        // Returns STOPPED when no service client exists or the service rejects the query. Callers
        // therefore cannot tell "not bound" apart from "stopped".
        ConnectionState result = ConnectionState.STOPPED;

        try {
            if (client != null) {
                result = client.getDeviceState(getDeviceHandle());
            }
        } catch (ApiException ex) {
            // keep the STOPPED state
        }

        return result;
    }

    /**
     * Gets the result of the most recent status update, or null if no
     * status has been set
     * @return The last status or null
     */
    synchronized public ScanStatus getLastStatus() {
        return lastStatus;
    }

    synchronized public final boolean hasClients() {
        return !clientIds.isEmpty();
    }

    /**
     * Checks if there is data available
     * @return True if there is data available
     */
    synchronized public boolean hasAvailableData() {
        boolean hasData = false;

        try {
            if (client != null) {
                // A positive count from readInt means at least one block is pending. Without a
                // client this stays false and no status is recorded.
                hasData = client.readInt(this.getDeviceHandle()) > 0;
            }
        } catch (DeviceNotStartedException ex) {
            // A device that is not started is recorded as ERR_NOT_STARTED. Any other API failure
            // falls through to the broader ApiException branch below and is recorded as
            // ERR_WRITE_FAILED.
            setErrorStatus(ScanStatus.MessageCode.ERR_NOT_STARTED, ex);
            log.info("++++++ Device not started: %s", ex, ex.getLocalizedMessage());
        } catch (ApiException e) {
            setErrorStatus(ScanStatus.MessageCode.ERR_WRITE_FAILED, e);
            log.info("++++++ Cannot send data: %s", e, e.getLocalizedMessage());
        }

        return hasData;
    }

    /**
     * checks if the device is connected and in a usable state.
     * @return (bool) true if the device is connected and ready for use, false otherwise
     */
    synchronized public boolean isConnectedAndReady() {
        // Passing true requires the device to be in the STARTED state, on top of the server-mode
        // client check.
        return isDeviceConnected(true);
    }

    synchronized public boolean isServerMode() {
        return getDevice().datasourceType.isServer();
    }

    synchronized public boolean isConnected() {
        // Reflects only the binding to the service, not whether the device itself is started or
        // has any peers.
        return ((client != null) && client.getState() == ServiceState.CONNECTED);
    }

    /**
     * Gets the currently saved device settings.
     * If no valid device settings can be found, defaults are created.
     * @return The device configuration (Bluetooth client, TCP client, TCP server)
     */
    synchronized public DeviceSettings getDevice() {
        DeviceSettings results = null;

        try {
            // get the device from the store
            results = connectionHelper.loadDevices();
        } catch (MissingKeyException | FormatException ex) {
            DeviceConfig config;

            // if there was no device, get the defaults that matching the current settings
            switch (settings.getAppMode()) {
                default:
                    config = new DeviceConfig(ConnectionType.TCP_CLIENT, "127.0.0.1", 9999,
                            context.getString(R.string.stdio_preferences_tcp_client_page_title), null);
                    break;
                // the office mode uses a WebSocket client
                case OFFICE:
                    config = new DeviceConfig(ConnectionType.WEBSOCKET_CLIENT, settings.getHostName(), settings.getTcpPort(),
                            context.getString(R.string.fragment_host_server_type_default), null);
                    break;
            }

            results = buildDevice(config);
            configureDevice(results);
        }

        return results;
    }

    synchronized public final void notifyDeviceConnected() {
        sendCallback(CallbackType.CALLBACK_DEVICE_CONNECTED, null);
    }

    synchronized public final void notifyDataSent() {
        sendCallback(CallbackType.CALLBACK_DATA_SEND_SUCCESS, null);
    }

    synchronized public void notifyStateChanged() {
        sendCallback(CallbackType.CALLBACK_IO_STATE_CHANGED, null);
    }

    synchronized public final void notifyResponseAvailable() {
        sendCallback(CallbackType.CALLBACK_RESPONSE_AVAILABLE, null);
    }

    /**
     * Needs a bound client, and does nothing otherwise. A device is created only when the handle
     * is still -1; the settings are then pushed again and the device is prepared. If the device is
     * already running, this is only logged, so calling it twice is harmless.
     */
    synchronized public void startDevice() {
        if (client != null) {
            try {
                if (getDeviceHandle() == -1) {
                    setDeviceHandle(createDevice());
                }

                int handle = getDeviceHandle();
                DeviceSettings device = getDevice();
                log.warn("++++++ startDevice: nDeviceHandle=%d", handle);

                client.setSettings(handle, device);
                client.prepare(handle);
            } catch (DeviceNotConfiguredException ex) {
                // An unconfigured device is both recorded in lastStatus and broadcast as a device
                // error. The other failures only update the status.
                setErrorStatus(ScanStatus.MessageCode.ERR_NOT_CONFIGURED, ex);
                notifyDeviceError(new ScanStatus(ScanStatus.ScanState.SERVER_ERROR, ScanStatus.MessageCode.ERR_NOT_CONFIGURED));
                log.info("++++++ Device not Configured: %s", ex, ex.getLocalizedMessage());
            } catch (DeviceNotStoppedException ex) {
                log.warn("++++++ Device already running: %s", ex, ex.getLocalizedMessage());
            } catch (ApiException exCantOpen) {
                setErrorStatus(ScanStatus.MessageCode.ERR_OPEN_FAILED, exCantOpen);
                log.info("++++++ Cannot open device: %s", exCantOpen, exCantOpen.getLocalizedMessage());
            }
        }
    }

    /**
     * Stops the current device and forgets the connected clients
     */
    synchronized public void stopDevice() {
        // The client set is cleared only after a successful stop. If the device was already
        // stopped, or stopping fails, the known client IDs stay in place.
        if (client != null) {
            try {
                client.stop(getDeviceHandle());
                clearClients();
            } catch (DeviceNotStartedException e) {
                log.warn("++++++ Device already stopped: %s", e, e.getLocalizedMessage());
            } catch (ApiException e) {
                log.info("++++++ Error when stopping device: %s", e, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Binds only when no client exists, which makes repeated calls idempotent. The active receiver
     * must already be set, because it is told about the new input before the client is created. A
     * null looper comes from attachListener; removeListener passes the main looper.
     */
    synchronized public final void connectService(Looper looper) {
        if (client == null) {
            receiver.onStdInput();
            client = new StdIOClient(looper, this);

            // connect to Service
            client.connect(context);
            log.warn("++++++ Connecting to service %s", this.getClass().getSimpleName());
        }
    }

    synchronized public final void disconnectService() {
        log.warn("++++++ Disconnecting from service %s", this.getClass().getSimpleName());
        if (client != null) {
            try {
                // The device is stopped while the client still exists, because stopDevice does
                // nothing once client is null.
                stopDevice();

                if (client != null) {
                    client.disconnect(context);
                }

                // Clearing the client is what allows a later connectService call to bind again.
                client = null;

                if (receiver != null) {
                    receiver.onStdClose();
                }
            } catch (IllegalArgumentException exReceiverNotRegistered) {
                // Unbinding can throw IllegalArgumentException. It is only logged here.
                log.info("++++++ Internal Error: Error when unbinding service %s: %s", exReceiverNotRegistered, this.getClass().getSimpleName(), exReceiverNotRegistered.getLocalizedMessage());
            }
        }
    }

    @Override
    synchronized public void onServiceConnected() {
        log.error("++++++ onServiceConnected %s", this.getClass().getSimpleName());

        // A fresh service connection starts without a device, so the handle goes back to -1 and
        // startDevice creates a new one. The status reads ERR_NOT_STARTED until a later connection
        // callback marks the device ready.
        setDeviceHandle(-1);
        setServerErrorStatus(ScanStatus.MessageCode.ERR_NOT_STARTED);
        startDevice();
    }

    /**
     * Returns the existing handle if one is set, and -1 when there is no client. Otherwise the
     * service creates a device from the stored settings and returns its handle. The handle is not
     * stored here; startDevice does that through setDeviceHandle.
     */
    synchronized public final int createDevice() throws ServiceNotConnectedException, UnexpectedException {
        int result = -1;

        if (client != null) {
            // return the same device
            result = getDeviceHandle();

            if (result == -1) {
                DeviceSettings device = getDevice();
                result = client.applySettings(device);
                log.error("++++++ Device created: %d", result);
            }
        }

        return result;
    }

    /**
     * Writes the whole array in one call. Each failure is recorded in lastStatus under a matching
     * code and then rethrown, so the caller sees both. Without a client the call returns quietly
     * and sends nothing.
     */
    synchronized public void sendData(byte[] data) throws DeviceNotStartedException, NoClientConnectedApiException, InvalidHandleException, ServiceNotConnectedException {
        if (client != null) {
            try {
                client.writeData(getDeviceHandle(), data, 0, data.length);
            } catch (DeviceNotStartedException ex) {
                setErrorStatus(ScanStatus.MessageCode.ERR_NOT_STARTED, ex);
                log.info("++++++ Device not Started: %s", ex, ex.getLocalizedMessage());
                throw ex;
            } catch (NoClientConnectedApiException ex) {
                setErrorStatus(ScanStatus.MessageCode.ERR_NO_CLIENT, ex);
                log.info("++++++ No Client Connected: %s", ex, ex.getLocalizedMessage());
                throw ex;
            } catch (ApiException e) {
                setErrorStatus(ScanStatus.MessageCode.ERR_WRITE_FAILED, e);
                log.info("++++++ Cannot send data: %s", e, e.getLocalizedMessage());
                throw e;
            }
        }
    }

    /**
     * Returns null when there is no client. Otherwise it keeps reading blocks while readInt
     * reports pending data and joins them in order; for example, blocks of 3 and 2 bytes give a
     * 5-byte result. On any API error, whatever was already read is discarded and an empty array
     * is returned.
     */
    synchronized public byte[] readData() {
        byte[] result = null;

        if (client != null) {
            int devHandle = getDeviceHandle();
            try {
                List<Byte> collector = new ArrayList<Byte>();

                while (client.readInt(devHandle) > 0) {
                    byte[] block = client.readData(devHandle);
                    for (byte chr: block) {
                        collector.add(chr);
                    }
                }

                // The boxed list is copied byte by byte into a primitive array of the exact
                // collected length.
                result = new byte[collector.size()];

                for (int i = 0; i < collector.size(); i++) {
                    result[i] = collector.get(i);
                }
            } catch (DeviceNotStartedException ex1) {
                result = new byte[0];
                setErrorStatus(ScanStatus.MessageCode.ERR_NOT_STARTED, ex1);
                log.info("++++++ Device not Started: %s", ex1, ex1.getLocalizedMessage());
            } catch (ApiException ex2) {
                result = new byte[0];
                // any other unexpected exception
                setErrorStatus(ScanStatus.MessageCode.ERR_READ_FAILED, ex2);
                log.info("++++++ Cannot read data: %s", ex2, ex2.getLocalizedMessage());
            }
        }

        return result;
    }

    /**
     * Like the other status setters below, this replaces lastStatus and immediately broadcasts
     * CALLBACK_IO_STATE_CHANGED, so receivers can fetch the new value through getLastStatus.
     */
    synchronized public void setReadyStatus(ScanStatus.MessageCode messageCode) {
        lastStatus = new ScanStatus(ScanStatus.ScanState.READY, messageCode);
        notifyStateChanged();
    }

    synchronized public void setServerErrorStatus(ScanStatus.MessageCode messageCode) {
        lastStatus = new ScanStatus(ScanStatus.ScanState.SERVER_ERROR, messageCode);
        notifyStateChanged();
    }

    synchronized public final void notifyConnectionLost(ScanStatus error) {
        // The ScanStatus travels as a Parcelable under ioStateExtra. The device error and
        // connection failure broadcasts use the same key.
        Bundle data = new Bundle();

        data.putParcelable(ioStateExtra, error);
        sendCallback(CallbackType.CALLBACK_DEVICE_CONNECTION_LOST, data);
    }

    synchronized public final void notifyDeviceError(ScanStatus error) {
        Bundle data = new Bundle();

        data.putParcelable(ioStateExtra, error);
        sendCallback(CallbackType.CALLBACK_DEVICE_ERROR, data);
    }

    synchronized public void configureDevice(DeviceSettings settings) {
        connectionHelper.saveDevices(settings);
    }

    @Override
    public void onError(int handle, ResultStatus status) {
        log.trace("++++++ onError: device=%d, error=%s, detail=%s", handle, status.message, status.causeMessage);
        setErrorStatus(ScanStatus.MessageCode.ERR_NOT_STARTED, status);
        notifyDeviceError(getLastStatus());
        if (getLastStatus().isReady()) {
            long delay = getDevice().connectDelay;

            new Handler().postDelayed(new StatusUpdater(this), delay);
        }
    }

    @Override
    public void onConnectionFailed(int handle, ResultStatus results) {
        log.trace("++++++ onConnectionFailed: device=%d, error=%s, detail=%s", handle, results.message, results.causeMessage);
        // The failure is stored under INFO_CONNECTION_FAILED and then broadcast with the same
        // ScanStatus object.
        setErrorStatus(ScanStatus.MessageCode.INFO_CONNECTION_FAILED, results);
        notifyConnectionFailed(getLastStatus());
    }


    /**
     * This overload keeps the service's ResultStatus as the cause. The ApiException overload below
     * serves the exceptions caught inside this class.
     */
    synchronized public void setErrorStatus(ScanStatus.MessageCode messageCode, ResultStatus error) {
        lastStatus = new ScanStatus(ScanStatus.ScanState.SERVER_ERROR, messageCode, error);
        notifyStateChanged();
    }

    synchronized public void setErrorStatus(ScanStatus.MessageCode messageCode, ApiException ex) {
        lastStatus = new ScanStatus(ScanStatus.ScanState.SERVER_ERROR, messageCode, ex);
        notifyStateChanged();
    }

    @Override
    public void onDataSent(int handle, int byteCount) {
        log.warn("++++++ onDataSent: device=%d, numBytes=%d", handle, byteCount);
        notifyDataSent();
    }

    synchronized public void setAddinErrorStatus(ScanStatus.MessageCode messageCode) {
        lastStatus = new ScanStatus(ScanStatus.ScanState.ADDIN_ERROR, messageCode);
        notifyStateChanged();
    }

    synchronized public final void notifyConnectionFailed(ScanStatus error) {
        Bundle data = new Bundle();

        data.putParcelable(ioStateExtra, error);
        sendCallback(CallbackType.CALLBACK_DEVICE_CONNECTION_FAILED, data);
    }

    @Override
    public void onClientDisconnected(int handle, String clientId) {
        log.warn("++++++ onClientDisconnected: device=%d, clientId=%s", handle, clientId);
        removeClient(clientId);
        setServerErrorStatus(ScanStatus.MessageCode.INFO_CLIENT_DISCONNECTED);
    }

    @Override
    public void onDataReceived(int handle, int byteCount) {
        log.warn("++++++ onDataReceived: device=%d, numBytes=%d", handle, byteCount);
        boolean ping = false;
        boolean hasData = false;
        try {
            // "Ping" messages are read and skipped
            do {
                byte[] line = client.readBytes(handle);
                String message = new String(line, "UTF-8");
                ping = "Ping".equals(message);
                if (ping) {
                    client.readData(handle);
                }
                hasData = client.readInt(handle) > 0;
            } while (ping && hasData);
        } catch (Exception ex) {
            // errors while reading are ignored
        }
        if (hasData) {
            notifyResponseAvailable();
        }
    }

    synchronized public void notifyDeviceStateChanged(ConnectionState state) {
        Bundle data = new Bundle();

        // ConnectionState goes in as a Serializable, not a Parcelable, so receivers must read it
        // with the matching getter.
        data.putSerializable(deviceStateExtra, state);
        sendCallback(CallbackType.CALLBACK_DEVICE_STATE_CHANGED, data);
    }

    synchronized public final void sendCallback(CallbackType callbackType, Bundle data) {
        // The action is the qualified CallbackType class name joined with the constant name, as
        // built by AppUtils. For example, CALLBACK_DEVICE_ERROR yields a distinct action per
        // constant. Extras are attached only when a bundle is given.
        Intent intent = new Intent(AppUtils.getQualifiedName(callbackType.getClass(), callbackType.name()));

        if (data != null) {
            intent.putExtras(data);
        }

        // The broadcast goes out through the application context, so any registered receiver
        // matching the action gets it, not only the active listener's receiver.
        context.sendBroadcast(intent);
    }


    synchronized public final void setDeviceHandle(int nDeviceHandle) {
        deviceHandle = nDeviceHandle;
    }

    synchronized public final void removeClient(String clientId) {
        clientIds.remove(clientId);
    }

    @Override
    public void onServiceDisconnected() {
        log.error("++++++ onServiceDisconnected %s", StdIOServiceManager.class.getSimpleName());
        setServerErrorStatus(ScanStatus.MessageCode.ERR_NOT_STARTED);
    }

    @Override
    public void onStateChanged(int handle, ConnectionState state) {
        log.warn("++++++ onStateChanged: device=%d, state=%s", handle, state);
        // Every state change is broadcast. A connected notice follows only when the new state is
        // STARTED and the device is ready, which for server types also requires at least one
        // client.
        this.notifyDeviceStateChanged(state);
        // a started device is reported connected when it is ready
        if (state == ConnectionState.STARTED && isConnectedAndReady()) {
            notifyDeviceConnected();
        }
    }

    @Override
    public void onConnecting(int handle, int attempt) {
        // Connection attempts are only logged and change no status.
        log.warn("++++++ onConnectionAttempt: device=%d, attempt=%d", handle, attempt);
    }

    @Override
    public void onConnected(int handle) {
        log.warn("++++++ onConnectionEstablished: device=%d", handle);
        // Passing false skips the STARTED check. A client-type device is therefore always marked
        // ready here, while a server with no clients yet is recorded as ERR_NO_CLIENT.
        if (isDeviceConnected(false)) {
            setReadyStatus(ScanStatus.MessageCode.INFO_CONNECTION_ESTABLISHED);
        } else {
            setServerErrorStatus(ScanStatus.MessageCode.ERR_NO_CLIENT);
        }
    }

    @Override
    public void onConnectionLost(int handle, ResultStatus error)
    {
        log.trace("++++++ onConnectionLost: device=%d, error=%s, detail=%s", handle, error.message, error.causeMessage);
        // Connection loss is recorded as ERR_NOT_STARTED with the service's cause, then broadcast
        // as CALLBACK_DEVICE_CONNECTION_LOST.
        setErrorStatus(ScanStatus.MessageCode.ERR_NOT_STARTED, error);
        notifyConnectionLost(getLastStatus());
    }

    @Override
    public void onClientConnected(int handle, String clientId) {
        log.warn("++++++ onClientConnected: device=%d, clientId=%s", handle, clientId);
        // The client is recorded before the status changes, so a receiver reacting to the ready
        // broadcast already sees hasClients() return true.
        addClient(clientId);
        setReadyStatus(ScanStatus.MessageCode.INFO_CLIENT_CONNECTED);
        notifyDeviceConnected();
    }

    // checks if the device is connected and in a usable state.
    synchronized public final boolean isDeviceConnected(boolean readyOnly) {
        boolean result = false;

        DeviceSettings device = getDevice();
        // The log line queries the service state on its own, so the service is asked once here and
        // once more below.
        log.warn("++++++ isDeviceConnected() --> device state=%s, server=%s clientConnected=%s",
                getDeviceState(),
                device.datasourceType.isServer(),
                hasClients());

        // With readyOnly false, the result starts as true. With readyOnly true, the device must be
        // STARTED. Server types also need at least one connected client. For example, a TCP server
        // that is STARTED with no clients gives false, while a TCP client that is STARTED gives
        // true.
        result = !readyOnly || getDeviceState() == ConnectionState.STARTED;
        if (device.datasourceType.isServer()) {
            result = (result && hasClients());
        }

        return result;
    }

    synchronized public final void addClient(String clientId) {
        clientIds.add(clientId);
    }

    synchronized public final void clearClients() {
        clientIds.clear();
    }

    /**
     * Maps the connection type to its settings class. Client types use the address and port,
     * server types use only the port, the Bluetooth client uses only the address, and the
     * Bluetooth server uses neither. Types not listed get an empty DeviceSettings.
     */
    public final DeviceSettings buildDevice(DeviceConfig deviceConfig) {
        DeviceSettings device;
        ConnectionType sdc = deviceConfig.type;
        String address = deviceConfig.address;
        int port = deviceConfig.port;

        switch (sdc) {
            case BLUETOOTH_CLIENT:
                device = new DeviceSettings(new BluetoothDeviceSettings(address));
                break;
            case BLUETOOTH_SERVER:
                device = new DeviceSettings(new BluetoothSppSettings());
                break;
            case TCP_SERVER:
                device = new DeviceSettings(new TcpServerConfig(port));
                break;
            case TCP_CLIENT:
                device = new DeviceSettings(new TcpClientConfig(address, port));
                break;
            case WEBSOCKET_CLIENT:
                device = new DeviceSettings(new ServerSettings(address, port));
                break;
            case WEBSOCKET_SERVER:
                device = new DeviceSettings(new WebSocketSettings(port));
                break;
            case UDP_SERVER:
                device = new DeviceSettings(new UdpServerConfig(port));
                break;
            case UDP_CLIENT:
                device = new DeviceSettings(new UdpClientConfig(address, port));
                break;
            case HTTP_CLIENT:
                device = new DeviceSettings(new HttpConfig(address, port));
                break;
            default:
                device = new DeviceSettings();
                break;
        }

        // Every device built here gets one reconnect attempt and a 1000 ms connect delay. onError
        // uses that delay when it schedules a StatusUpdater.
        device.reconnectAttempts = 1;
        device.connectDelay = 1000;
        return device;
    }
}
