/*
 * Adapts DeviceConnection to the StdIO handle calls by renaming them: flush starts, close and
 * release stop, getResult counts pending packets, and read and write pass through to the packet
 * queue and the sender. release differs from close only in that it ignores a device that is not
 * started.
 */
package com.core.stdio.device;

import app.core.stdio.connection.ConnectionCallbacks;
import device.connection.ConnectionState;
import device.connection.DeviceConnection;
import device.connection.DeviceSettings;
import device.error.DeviceNotConfiguredException;
import device.error.DeviceNotStartedException;
import device.error.DeviceNotStoppedException;
import device.error.NoClientConnectedApiException;

/**
 * A device of the StdIO service as its handle sees it: flush starts it, close stops it, and the
 * received packets are read one by one.
 */
public class Session extends DeviceConnection {

    public Session(int handle, DeviceSettings settings, ConnectionCallbacks.Listener listener) {
        super(handle, settings, listener);
    }

    /** The state of the device. */
    public ConnectionState getInfo() {
        return getState();
    }

    /** The number of received packets waiting to be read. */
    public int getResult() throws DeviceNotStartedException {
        // An inactive device is reported with DeviceNotStartedException rather than with a count
        // of zero.
        if (!getState().isActive()) {
            throw new DeviceNotStartedException();
        }
        return getPendingCount();
    }

    /** Starts the device with empty buffers. */
    public void flush() throws DeviceNotConfiguredException, DeviceNotStoppedException {
        start();
    }

    /** Stops the device. */
    public void close() throws DeviceNotStartedException {
        stop();
    }

    /** Stops the device, if it runs, before the session is dropped. */
    public void release() {
        // Swallowing DeviceNotStartedException lets release run in any state, for example twice in
        // a row.
        try {
            stop();
        } catch (DeviceNotStartedException e) {
            // already stopped
        }
    }

    /**
     * The oldest received packet; with {@code sync} it is taken from the queue, otherwise it
     * stays there.
     */
    public byte[] read(boolean sync) throws DeviceNotStartedException {
        return readPacket(sync);
    }

    public void write(byte[] data, String charset) throws DeviceNotStartedException, NoClientConnectedApiException {
        // The charset is passed on to send unchanged; if no client is connected,
        // NoClientConnectedApiException is raised.
        send(data, charset);
    }
}
