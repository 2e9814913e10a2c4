/*
 * Serves UDP datagrams on the configured port, treating whichever sender sent the latest datagram
 * as its one peer. connect opens a datagram socket bound to that port. Reads go through the inner
 * peer channel stored as channel 0 of the inherited buffer. That channel receives a datagram,
 * records its sender, and reports a change of sender as a disconnect of the old peer and a connect
 * of the new one. Writes go to the recorded sender, and close forgets the peer and releases the
 * socket.
 */
package app.connection;

import device.error.ConnectionException;
import device.error.NoClientConnectionException;
import device.error.NotConnectedException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import lombok.SneakyThrows;

public class UdpServer extends AbstractListenerConnection {

    public static final ConnectionType TYPE = ConnectionType.UDP_SERVER;

    public UdpServerConfig config;

    /**
     * Null before connect and after close; write treats null as not connected.
     */
    public DatagramSocket socket;

    public UdpServer(UdpServerConfig settings, ConnectionListener listener) {
        super(listener);
        this.config = settings;
        socket = null;

        buffer.addChannel(new UdpPeer());
    }

    //----------------------------------------------------------------------------------------------
    // Connection
    //----------------------------------------------------------------------------------------------

    @Override
    public void reset() {
        try {
            close();
        } catch (ConnectionException ignored) {
        }
    }

    @Override
    public ConnectionType getType() { return TYPE; }

    @Override
    public void close() throws ConnectionException {
        if (socket != null) {
            try {
                // Forgetting the peer first means the next session starts with no address. A
                // failure here is ignored, so the socket is still closed.
                buffer.getChannel(0).close();
            } catch (Exception ignored) { }

            Throwable failure = null;
            try {
                socket.close();
            } catch (Throwable e) {
                failure = e;
            }

            socket = null;

            if (failure != null) {
                throw new ConnectionException(failure);
            }
        }
    }

    @Override
    @SneakyThrows
    public void connect(int timeout) {
        ConnectionException failure = null;

        if (socket == null) {
            try {
                // Clears any peer left from an earlier session, so isOpen reports false until the
                // first datagram arrives.
                buffer.getChannel(0).reset();

                // Binding to a port already in use fails with an IOException. That becomes a
                // ConnectionException and leaves socket null.
                socket = new DatagramSocket(config.port);
            } catch (IOException e) {
                failure = ConnectionException.fromIOException(e);
            } catch (Throwable e) {
                failure = new ConnectionException(e);
            }
        }

        if (failure != null) {
            socket = null;
            throw failure;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Connection
    //----------------------------------------------------------------------------------------------

    public class UdpPeer implements Channel {
        public InetAddress address;
        public int port;

        public UdpPeer() {
            reset();
        }

        @Override
        public void reset() {
            address = null;
            port = 0;
        }

        @Override
        public String getRemoteAddress() {
            if (address != null) {
                return address.toString() + ":" + port;
            }

            return null;
        }

        @Override
        public void close() {
            reset();
        }

        @Override
        public boolean isOpen() {
            return address != null;
        }

        @Override
        public void open(Object source) { }

        @Override
        public int read(byte[] byteBuffer, int offset, int length) throws IOException {
            DatagramPacket data = new DatagramPacket(byteBuffer, offset, length);
            // Blocks until a datagram arrives on the enclosing connection's socket.
            socket.receive(data);

            // A datagram from another sender replaces the current peer
            if (address == null || !address.equals(data.getAddress()) || port != data.getPort()) {
                // The first sender after a reset gets only a connect event. A later, different
                // sender first causes a disconnect event for the one it replaces. For example,
                // datagrams from port 5000 and then port 5001 of the same host give a connect, a
                // disconnect for 5000, and a connect for 5001.
                if (address != null) {
                    dispatchDisconnected(getRemoteAddress());
                }
                address = data.getAddress();
                port = data.getPort();
                dispatchConnected(getRemoteAddress());
            }

            return data.getLength();
        }

        @Override
        public void write(byte[] buffer, int offset, int count, String optionalData) throws IOException {
            // Replies go to the sender recorded by the last read.
            DatagramPacket data = new DatagramPacket(buffer, offset, count, address, port);
            socket.send(data);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Reading/writing
    //----------------------------------------------------------------------------------------------

    @Override
    public int read(byte[] buffer, int offset, int count) throws ConnectionException {
        try {
            return this.buffer.getChannel(0).read(buffer, offset, count);
        } catch (IOException e) {
            throw ConnectionException.fromIOException(e);
        } catch (Exception e) {
            throw new ConnectionException(e);
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int count, String optionalData) throws ConnectionException {
        // NotConnectedException means connect has not opened the socket;
        // NoClientConnectionException means isReady() reports false.
        if (socket == null) {
            throw new NotConnectedException();
        } else if (!isReady()) {
            throw new NoClientConnectionException();
        }

        try {
            this.buffer.getChannel(0).write(buffer, offset, count, optionalData);
        } catch (IOException e) {
            throw ConnectionException.fromIOException(e);
        } catch (Exception e) {
            throw new ConnectionException(e);
        }
    }
}
