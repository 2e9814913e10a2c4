/*
 * Serves one TCP client at a time over a listening socket that connect binds to the configured
 * port. The client lives in the inner channel stored as channel 0 of the inherited buffer. The
 * first read after connect blocks in accept, reports the new peer through dispatchConnected, then
 * reads from the client's stream. End of stream or any read failure calls shutdown(true), which
 * reports the disconnect and closes only the client socket, so the next read accepts another
 * client; close tears down both the client and the listening socket.
 */
package app.connection;

import device.error.ConnectionException;
import device.error.NoClientConnectionException;
import device.error.NotConnectedException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import lombok.SneakyThrows;

public class TcpServer extends AbstractListenerConnection {

    public static final ConnectionType TYPE = ConnectionType.TCP_SERVER;

    public TcpServerConfig config;
    /**
     * Null until connect binds it, and again after close or a failed bind; write treats null here
     * as not connected.
     */
    public ServerSocket serverSocket;

    public TcpServer(TcpServerConfig config, ConnectionListener listener) {
        super(listener);
        this.config = config;
        serverSocket = null;

        // Every read, write and shutdown reaches the client through buffer.getChannel(0), so this channel
        // must be added before any of them runs.
        buffer.addChannel(new ServerConnection());
    }

    //----------------------------------------------------------------------------------------------
    // Life cycle
    //----------------------------------------------------------------------------------------------

    @Override
    public void reset() {
        // Failures while closing are dropped, so reset never throws.
        try {
            close();
        } catch (ConnectionException ignored) {
        }
    }

    @Override
    public ConnectionType getType() { return TYPE; }

    @Override
    public void close() throws ConnectionException {
        try {
            Throwable failure = null;

            // The client channel is closed first, without a disconnect notification. Its failure
            // is held rather than thrown, so the listening socket still gets closed.
            failure = shutdown(false);

            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (Throwable e) {
                    // When both steps fail, the earlier failure is only printed, and the listening
                    // socket's failure is the one thrown.
                    if (failure != null) {
                        failure.printStackTrace();
                    }

                    failure = e;
                }
            }

            // Cleared even when closing failed, so a later connect binds a fresh socket.
            serverSocket = null;

            if (failure != null) {
                throw new ConnectionException(failure);
            }
        } catch (Exception e) {
            throw new ConnectionException(e);
        }
    }

    @Override
    @SneakyThrows
    public void connect(int timeout) {
        ConnectionException failure = null;

        if (serverSocket == null) {
            try {
                // Clears any client fields left from an earlier session before the new listening
                // socket exists.
                buffer.getChannel(0).reset();

                serverSocket = new ServerSocket();
                // Binds to the wildcard address; a port of 0 lets the system choose a free one.
                serverSocket.bind(new InetSocketAddress(config.port));
            } catch (IOException e) {
                failure = ConnectionException.fromIOException(e);
            } catch (Throwable e) {
                failure = new ConnectionException(e);
            }
        }

        if (failure != null) {
            // A socket that was created but never bound is dropped, so the next connect starts
            // from scratch.
            serverSocket = null;
            throw failure;
        }
    }

    /**
     * Closes the current client through channel 0 and returns any failure instead of throwing it,
     * so close and read can carry on. With notify set, listeners first get dispatchDisconnected
     * with the client's address, which is null when no client is connected.
     */
    public final Throwable shutdown(boolean notify) {
        Throwable failure = null;

        try {
            Channel connection = buffer.getChannel(0);
            if (notify) {
                dispatchDisconnected(connection.getRemoteAddress());
            }
            connection.close();
        } catch (Exception e) {
            failure = e;
        }

        return failure;
    }

    //----------------------------------------------------------------------------------------------
    // Connection
    //----------------------------------------------------------------------------------------------

    public class ServerConnection implements Channel {
        public Socket socket;
        public InputStream inputStream;
        public OutputStream outputStream;

        public ServerConnection() {
            reset();
        }

        @Override
        public void reset() {
            socket = null;
            inputStream = null;
            outputStream = null;
        }

        @Override
        public String getRemoteAddress() {
            if (socket != null) {
                return socket.getInetAddress().toString() + ":" + socket.getPort();
            }

            return null;
        }

        @Override
        @SneakyThrows
        public void close() {
            if (socket != null) {
                Exception failure = null;
                // Stream close failures are only printed. A failure closing the socket is
                // rethrown, but only after reset has cleared all three fields, so the channel
                // reads as closed either way.
                try { inputStream.close(); } catch (Throwable e) {e.printStackTrace();}
                try { outputStream.close(); } catch (Throwable e) {e.printStackTrace();}
                try { socket.close(); } catch (Exception e) {failure = e;}
                reset();

                if (failure != null) {
                    throw failure;
                }
            }
        }

        @Override
        public boolean isOpen() {
            return socket != null;
        }

        @Override
        public void open(Object source) throws IOException {
            // accept blocks until a client connects to the listening socket passed in.
            socket = ((ServerSocket) source).accept();

            if (socket != null) {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            }
        }

        @Override
        public int read(byte[] byteBuffer, int offset, int length) throws IOException {
            return inputStream.read(byteBuffer, offset, length);
        }

        @Override
        public void write(byte[] buffer, int offset, int count, String optionalData) throws IOException {
            outputStream.write(buffer, offset, count);
            outputStream.flush();
        }
    }

    //----------------------------------------------------------------------------------------------
    // Reading/writing
    //----------------------------------------------------------------------------------------------

    @Override
    public int read(byte[] buffer, int offset, int count) throws ConnectionException {
        int bytesRead;

        try {
            try {
                Channel connection = this.buffer.getChannel(0);
                // Waits for a client on the first read
                if (!connection.isOpen()) {
                    connection.open(serverSocket);
                    this.dispatchConnected(connection.getRemoteAddress());
                }
                bytesRead = connection.read(buffer, offset, count);
            } catch (IOException e) {
                throw ConnectionException.fromIOException(e);
            } catch (Exception e) {
                throw new ConnectionException(e);
            }
        } catch (Throwable e) {
            // Any failure, including one in accept, closes the client with a disconnect
            // notification before the exception propagates.
            shutdown(true);
            throw e;
        }

        // A negative count means the client closed its end. The channel is shut down and the count
        // is still returned, so the next read waits in accept for a new client.
        if (bytesRead < 0) {
            shutdown(true);
        }

        return bytesRead;
    }

    @Override
    public void write(byte[] buffer, int offset, int count, String optionalData) throws ConnectionException {
        // NotConnectedException means connect has not bound a listening socket;
        // NoClientConnectionException means isReady() reports false.
        if (serverSocket == null) {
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
