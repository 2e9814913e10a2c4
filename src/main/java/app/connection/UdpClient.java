/*
 * Exchanges UDP datagrams with the single host and port named in its config. connect opens a
 * datagram socket on a system-chosen local port and connects it to that peer. As a result, read
 * receives only that peer's datagrams, and write sends without naming a destination. close
 * releases the socket, after which connect may be called again.
 */
package app.connection;

import device.error.ConnectionException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import lombok.SneakyThrows;

public class UdpClient extends AbstractSocketConnection {

    public static final ConnectionType TYPE = ConnectionType.UDP_CLIENT;

    public UdpClientConfig config;

    /**
     * Null before connect and after close or a failed connect; read and write then fail with a
     * ConnectionException wrapping the resulting exception.
     */
    public DatagramSocket socket;

    public UdpClient(UdpClientConfig settings) {
        this.config = settings;

        socket = null;
    }

    //----------------------------------------------------------------------------------------------
    // Connection
    //----------------------------------------------------------------------------------------------

    @Override
    public void reset() {
        try {
            close();
        } catch (ConnectionException ignored) { }
    }

    @Override
    public ConnectionType getType() { return TYPE; }

    @Override
    public void close() throws ConnectionException {
        if (socket != null) {
            Throwable failure = null;
            try {
                socket.close();
            } catch (Throwable e) {
                failure = e;
            }

            // Cleared even if close failed, so the next connect builds a new socket.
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

        // Calling connect while a socket exists does nothing.
        if (socket == null) {
            try {
                socket = new DatagramSocket();
                socket.connect(new InetSocketAddress(config.address, config.port));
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

    @Override
    public int read(byte[] buffer, int offset, int count) throws ConnectionException {
        try {
            // Each call takes exactly one datagram. A datagram longer than count is cut to count
            // bytes and the rest is lost; the returned length is the number of bytes actually
            // stored.
            DatagramPacket data = new DatagramPacket(buffer, offset, count);
            socket.receive(data);
            return data.getLength();
        } catch (IOException e) {
            throw ConnectionException.fromIOException(e);
        } catch (Exception e) {
            throw new ConnectionException(e);
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int count, String optionalData) throws ConnectionException {
        try {
            DatagramPacket data = new DatagramPacket(buffer, offset, count);
            // With no destination in the packet, the datagram goes to the peer set by connect.
            socket.send(data);
        } catch (IOException e) {
            throw ConnectionException.fromIOException(e);
        } catch (Exception e) {
            throw new ConnectionException(e);
        }
    }
}
