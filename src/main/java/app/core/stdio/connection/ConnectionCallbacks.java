/*
 * Only a holder for the Listener interface, through which a device session reports connection
 * progress, client changes, byte counts and state changes.
 */
package app.core.stdio.connection;

import device.connection.ConnectionState;
import device.error.DataSourceException;

/**
 * Callbacks of a StdIO device session.
 */
public final class ConnectionCallbacks {

    /**
     * Private, so the holder is never instantiated.
     */
    private ConnectionCallbacks() {
    }

    /**
     * What a session reports about its connection; {@code handle} is the device handle.
     */
    public interface Listener {
        void onConnecting(int handle, int trialNb);

        void onConnected(int handle);

        void onConnectionFailed(int handle, DataSourceException exc);

        void onConnectionLost(int handle, DataSourceException exc);

        void onError(int handle, DataSourceException exc);

        void onClientConnected(int handle, Object clientInfo);

        void onClientDisconnected(int handle, Object clientInfo);

        /**
         * byteCount is a number of bytes, tagged with the device handle like every other callback.
         */
        void onDataSent(int handle, int byteCount);

        void onDataReceived(int handle, int byteCount);

        void onStateChanged(int handle, ConnectionState state);
    }
}
