/*
 * Owns the life of one numbered device. start builds a new transport, reader and assembler and
 * hands the connecting to a Worker thread, which sets STARTED and starts the reader once a connect
 * succeeds. The reader delivers packets through onData into a bounded read queue and reports
 * failures through onError, which moves the device to RECONNECTING or ERROR; reconnect then runs a
 * new Worker with the reconnect settings. Every state change goes through the synchronized
 * setState, and every listener call carries the handle, so one listener can serve many devices.
 */
package device.connection;

import app.connection.BluetoothClientConnection;
import app.connection.BluetoothDeviceSettings;
import app.connection.BluetoothServerConnection;
import app.connection.BluetoothSppSettings;
import app.connection.Connection;
import app.connection.HttpConfig;
import app.connection.HttpConnection;
import app.connection.ServerSettings;
import app.connection.TcpClientConfig;
import app.connection.TcpClientConnection;
import app.connection.TcpServer;
import app.connection.TcpServerConfig;
import app.connection.UdpClient;
import app.connection.UdpClientConfig;
import app.connection.UdpServer;
import app.connection.UdpServerConfig;
import app.connection.WebSocketClient;
import app.connection.WebSocketServerConnection;
import app.connection.WebSocketSettings;
import app.core.stdio.connection.ConnectionCallbacks;
import app.log.LogManager;
import app.log.Logger;
import app.stdio.BoundedQueue;
import device.error.ConnectionException;
import device.error.DataSourceException;
import device.error.DeviceNotConfiguredException;
import device.error.DeviceNotStartedException;
import device.error.DeviceNotStoppedException;
import device.error.NoClientConnectedApiException;

import java.util.Arrays;

/**
 * One StdIO device: it opens the transport that its settings name, connects (and reconnects) as
 * the attempt, delay and timeout settings say, reads through a {@link DataReader}, assembles the
 * received bytes with a {@link DataAssembler} where the settings ask for it, queues the packets for
 * reading and reports everything to its listener.
 */
public class DeviceConnection implements DataReader.ReaderListener, DataAssembler.AssemblerListener {

    public static final Logger log = LogManager.getLogger("StdIO");

    /**
     * Connects the transport in the background: up to the given number of attempts (0: until
     * stopped) with the given delay between them, then starts reading.
     */
    public class Worker implements Runnable {
        /**
         * The thread is named after the device. One Worker runs one connect sequence; start and
         * reconnect each create a new one.
         */
        public final Thread worker;
        public final int attempts;
        public final int delay;
        /**
         * Volatile because stop() sets it from another thread while run() reads it between
         * attempts.
         */
        public volatile boolean stopped;

        public Worker(int attempts, int delay) {
            this.attempts = attempts;
            this.delay = delay;
            this.worker = new Thread(this, name + " (connect)");
        }

        public void start() {
            worker.start();
        }

        /** Ends the connect attempts; a running attempt is interrupted. */
        public void stop() {
            stopped = true;
            worker.interrupt();
        }

        @Override
        public void run() {
            ConnectionException failure = null;
            // With attempts 3 and delay 1000, trials 1 to 3 run, each failure is followed by a
            // 1000 ms sleep, and the failure is reported after the third sleep; with attempts 0 or
            // less the loop runs until stop.
            for (int trial = 1; !stopped && (attempts <= 0 || trial <= attempts); trial++) {
                listener.onConnecting(handle, trial);
                try {
                    // The connect runs outside the device lock, so stop() can take the lock and
                    // interrupt the worker during a long connect.
                    connection.connect(settings.connectTimeout);
                    // stop() sets the flag while it holds this lock. Either the worker sees the
                    // flag here and closes the connection, or it starts the reader first and
                    // stop() then stops that reader.
                    synchronized (DeviceConnection.this) {
                        if (stopped) {
                            connection.closeQuietly();
                            return;
                        }
                        setState(ConnectionState.STARTED);
                        reader.start();
                    }
                    listener.onConnected(handle);
                    return;
                } catch (ConnectionException e) {
                    failure = e;
                    log.info("connect attempt %d of %s failed: %s", trial, name, e.getMessage());
                    connection.closeQuietly();
                }
                try {
                    // A negative delay is clamped to 0 because Thread.sleep rejects negative
                    // values.
                    Thread.sleep(Math.max(delay, 0));
                } catch (InterruptedException e) {
                    // An interrupt, such as the one stop() sends, ends the worker with no failure
                    // reported.
                    return;
                }
            }
            // A stopped worker reports nothing; otherwise the device goes to ERROR and the last
            // connect error is passed on as an open failure.
            if (!stopped) {
                synchronized (DeviceConnection.this) {
                    setState(ConnectionState.ERROR);
                }
                listener.onConnectionFailed(handle, failure != null
                        ? new DataSourceException(failure, DataSourceException.DataSourceOperation.DS_OPEN)
                        : new DataSourceException(DataSourceException.ErrorSource.MAX_CONNECTION_ATTEMPTS));
            }
        }
    }

    public final int handle;
    public final DeviceSettings settings;
    public final ConnectionCallbacks.Listener listener;
    public final String name;

    public Connection connection;
    public DataReader reader;
    public DataAssembler assembler;
    public BoundedQueue<byte[]> readQueue;
    public Worker thread;

    /**
     * Read and written only inside synchronized code; change it only through setState so the
     * listener hears every change.
     */
    private ConnectionState state;

    public DeviceConnection(int handle, DeviceSettings settings, ConnectionCallbacks.Listener listener) {
        this.handle = handle;
        this.settings = settings;
        this.listener = listener;
        this.name = settings.deviceName;
        this.state = ConnectionState.STOPPED;
        // The queue's policy and capacity come from the settings and last for the device's life;
        // start and stop only clear it.
        this.readQueue = new BoundedQueue<>(settings.readBufferPolicy, settings.readBufferCapacity);
    }

    /**
     * The transport for the settings' data source type.
     */
    public Connection createConnection() {
        // The source settings must be of the class its case casts to, or a ClassCastException is
        // thrown. The Bluetooth server, TCP and UDP server and WebSocket transports also get
        // transportListener for client events and errors.
        Object source = settings.datasourceSettings;
        switch (settings.datasourceType) {
            case BLUETOOTH_CLIENT:
                return new BluetoothClientConnection((BluetoothDeviceSettings) source);
            case BLUETOOTH_SERVER:
                return new BluetoothServerConnection((BluetoothSppSettings) source, transportListener);
            case HTTP_CLIENT:
                return new HttpConnection((HttpConfig) source);
            case TCP_CLIENT:
                return new TcpClientConnection((TcpClientConfig) source);
            case TCP_SERVER:
                return new TcpServer((TcpServerConfig) source, transportListener);
            case UDP_CLIENT:
                return new UdpClient((UdpClientConfig) source);
            case UDP_SERVER:
                return new UdpServer((UdpServerConfig) source, transportListener);
            case WEBSOCKET_CLIENT:
                return new WebSocketClient((ServerSettings) source, transportListener);
            case WEBSOCKET_SERVER:
                return new WebSocketServerConnection((WebSocketSettings) source, transportListener);
            default:
                throw new IllegalArgumentException("Unknown data source type " + settings.datasourceType);
        }
    }

    public synchronized ConnectionState getState() {
        return state;
    }

    public synchronized void setState(ConnectionState newState) {
        // Setting the same state twice notifies nothing. The listener runs while this lock is
        // held, so it must not wait on another thread that needs the device.
        if (state != newState) {
            state = newState;
            listener.onStateChanged(handle, newState);
        }
    }

    /**
     * Starts the device: opens the transport and connects in the background.
     */
    public synchronized void start() throws DeviceNotConfiguredException, DeviceNotStoppedException {
        if (!state.isStoppedOrError()) {
            throw new DeviceNotStoppedException();
        }
        if (!settings.deviceEnabled || settings.datasourceSettings == null || !settings.datasourceSettings.isValid()) {
            throw new DeviceNotConfiguredException();
        }
        // Packets from an earlier run are discarded, and the transport, reader and assembler are
        // new on every start.
        readQueue.queue.clear();
        connection = createConnection();
        reader = new DataReader(this, connection, name);
        assembler = new DataAssembler(this, settings, name);
        // STARTING is set while start still holds the lock the worker needs, so the worker's
        // STARTED always follows it.
        setState(ConnectionState.STARTING);
        thread = new Worker(settings.connectAttempts, settings.connectDelay);
        thread.start();
    }

    /**
     * Stops the device: ends connecting, reading and assembly and closes the transport.
     */
    public synchronized void stop() throws DeviceNotStartedException {
        if (!state.isActive()) {
            throw new DeviceNotStartedException();
        }
        // The worker is stopped first, so no connect or reader start can follow. While the state
        // is STOPPING, a read failure caused by the close below is ignored in onError.
        setState(ConnectionState.STOPPING);
        thread.stop();
        assembler.stop();
        reader.stop();
        connection.closeQuietly();
        readQueue.queue.clear();
        setState(ConnectionState.STOPPED);
    }

    /**
     * Connects again after the connection was lost (reconnect attempts and delay); called by the
     * reader once it has finished.
     */
    public synchronized void reconnect(boolean restart) {
        // Acts only while the state is RECONNECTING, as onError sets it; after stop(), or with
        // restart false, nothing happens. The new worker reuses the existing connection and
        // reader.
        if (restart && state == ConnectionState.RECONNECTING) {
            assembler.stop();
            thread = new Worker(settings.reconnectAttempts, settings.reconnectDelay);
            thread.start();
        }
    }

    public synchronized int getPendingCount() {
        return readQueue.size();
    }

    /**
     * The oldest received packet, taken from the queue with {@code remove}; empty when none is
     * queued.
     */
    public synchronized byte[] readPacket(boolean remove) throws DeviceNotStartedException {
        if (!state.isActive()) {
            throw new DeviceNotStartedException();
        }
        // With [A, B] queued, readPacket(false) returns A and keeps it, readPacket(true) then
        // returns A and removes it, and the next call gives B.
        byte[] packet = remove ? readQueue.queue.poll() : readQueue.queue.peek();
        return packet != null ? packet : new byte[0];
    }

    /**
     * Sends the data through the transport; a server needs a connected client.
     */
    public void send(byte[] data, String charset) throws DeviceNotStartedException, NoClientConnectedApiException {
        Connection target;
        // Only the state check and the read of connection hold the lock; the write runs outside
        // it, so a slow write does not block stop or readPacket.
        synchronized (this) {
            if (state != ConnectionState.STARTED) {
                throw new DeviceNotStartedException();
            }
            target = connection;
        }
        if (target.isServerType() && !target.isReady()) {
            throw new NoClientConnectedApiException();
        }
        try {
            target.write(data, 0, data.length, charset);
            listener.onDataSent(handle, data.length);
        } catch (ConnectionException e) {
            // A failed write is reported to the listener as a write error instead of being thrown,
            // and onDataSent is then skipped.
            listener.onError(handle, new DataSourceException(e, DataSourceException.DataSourceOperation.DS_WRITE));
        }
    }

    // ------------------------------------------------------------------------------------------
    // From the reader and the assembler
    // ------------------------------------------------------------------------------------------

    /** A received packet (the first {@code count} bytes) goes into the read queue. */
    public void onData(byte[] data, int count) throws InterruptedException {
        // Copies the first count bytes, so the queued packet keeps its contents when the caller
        // reuses its buffer; offer may throw InterruptedException, which goes back to the caller.
        readQueue.offer(Arrays.copyOf(data, count));
        listener.onDataReceived(handle, count);
    }

    /**
     * The reader failed: the connection is lost; with reconnect on it is connected again,
     * otherwise the device ends in error.
     */
    public void onError(ConnectionException exception) {
        DataSourceException error = new DataSourceException(exception, DataSourceException.DataSourceOperation.DS_READ);
        boolean reconnect;
        synchronized (this) {
            // A failure outside STARTED is ignored, for example a read that fails because stop()
            // closed the transport during STOPPING.
            if (state != ConnectionState.STARTED) {
                return;
            }
            reconnect = settings.reconnectEnabled && settings.datasourceType.isReconnectable();
            setState(reconnect ? ConnectionState.RECONNECTING : ConnectionState.ERROR);
        }
        listener.onConnectionLost(handle, error);
    }

    /**
     * Told by the transport about the clients of a server and about errors outside a read or
     * write.
     */
    public final Connection.ConnectionListener transportListener = new Connection.ConnectionListener() {
        @Override
        public void onConnected(String remoteAddress) {
            listener.onClientConnected(handle, remoteAddress);
        }

        @Override
        public void onDisconnected(String remoteAddress) {
            // A null address is passed on as the string "null".
            listener.onClientDisconnected(handle, String.valueOf(remoteAddress));
        }

        @Override
        public void onError(ConnectionException exception) {
            listener.onError(handle, new DataSourceException(exception, DataSourceException.DataSourceOperation.DS_INTERNAL));
        }
    };
}
