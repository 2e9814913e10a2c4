/*
 * Connects as a WebSocket client to the configured address and port and turns its text messages
 * into byte reads. connect builds a WebSocketClientConnection with this object as its listener and
 * blocks until the handshake finishes or fails. read then takes messages one at a time from that
 * connection's queue, and write sends a byte range. Errors from the connection reach listeners
 * through onError.
 */
package app.connection;

import device.error.ConnectionException;
import device.error.NotConnectedException;
import java.nio.channels.NotYetConnectedException;
import java.util.Arrays;
import lombok.SneakyThrows;

public class WebSocketClient extends AbstractSocketConnection implements WebSocketClientConnection.ClientListener {

    public static final ConnectionType TYPE = ConnectionType.WEBSOCKET_CLIENT;

    public ServerSettings config;

    /**
     * Null before connect and after close or a failed connect; read and write then fail with a
     * ConnectionException.
     */
    public WebSocketClientConnection socket;

    //----------------------------------------------------------------------------------------------
    // Life cycle
    //----------------------------------------------------------------------------------------------

    public WebSocketClient(ServerSettings settings, ConnectionListener listener) {
        super(listener);

        this.config = settings;
        this.socket = null;
    }

    @Override
    public ConnectionType getType() { return TYPE; }

    @Override
    public void reset() {
        close();
    }

    @Override
    public void close() {
        // Only the local reference is cleared. The socket is told to close with the normal-closure
        // code only while it is open.
        WebSocketClientConnection client = socket;
        if (client != null) {
            if (client.isOpen()) {
                // 1000: normal closure
                client.close(1000);
            }

            socket = null;
        }
    }

    @Override
    @SneakyThrows
    public void connect(int timeout) {
        ConnectionException failure = null;

        if (socket == null) {
            try {
                socket = new WebSocketClientConnection(this, config.address, config.port, config.settings);
                // connectBlocking returns false when the handshake fails, which becomes a FAILED
                // ConnectionException.
                if (!socket.connectBlocking()) {
                    failure = new ConnectionException(ConnectionException.ConnectionReason.FAILED);
                }
            } catch (Exception e) {
                failure = new ConnectionException(e);
            }
        }

        if (failure != null) {
            socket = null;
            throw failure;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Reading/writing
    //----------------------------------------------------------------------------------------------

    @Override
    public int read(byte[] buffer, int offset, int count) throws ConnectionException {
        try {
            String input = socket.messageQueue.take();
            // A queued message equal to this marker string stands for end of stream and is
            // returned as -1.
            if (input.equals("\004")) {
                return -1;
            }

            // getBytes uses the platform default charset, so the byte count can exceed the
            // character count.
            byte[] inputBytes = input.getBytes();
            int inputBytesCount = inputBytes.length;

            // A message longer than count is not split. The read fails with a ConnectionException,
            // and the message is already off the queue; for example, 10 message bytes with count 8
            // fail.
            if (inputBytesCount > count) {
                throw new IndexOutOfBoundsException("Read buffer too small.");
            }

            System.arraycopy(inputBytes, 0, buffer, offset, inputBytesCount);

            return inputBytesCount;
        } catch (InterruptedException e) {
            throw new ConnectionException(e);
        } catch (IndexOutOfBoundsException e) {
            throw new ConnectionException(e);
        } catch (Exception e) {
            throw new ConnectionException(e);
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int count, String optionalData) throws ConnectionException {
        try {
            // Only the requested range is sent, so offset 4 and count 3 send bytes 4 to 6 as one
            // message.
            byte[] data = Arrays.copyOfRange(buffer, offset, offset + count);
            socket.send(data);
        } catch (org.java_websocket.exceptions.WebsocketNotConnectedException e) {
            throw new NotConnectedException(e);
        } catch (NotYetConnectedException e) {
            throw new NotConnectedException(e);
        } catch (Exception e) {
            throw new ConnectionException(e);
        }
    }

    @Override
    public void onError(Exception e) {
        dispatchError(new ConnectionException(e));
    }
}
