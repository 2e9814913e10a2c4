/*
 * TCP client over a plain java.net.Socket. connect opens the socket to the configured address and
 * port and keeps its streams, read and write pass straight through to those streams, and close
 * tears everything down. Socket, input and output are set and cleared together, so a null socket
 * means not connected. reset is close with its error dropped.
 */
package app.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import device.error.ConnectionException;

public class TcpClientConnection extends AbstractSocketConnection {
    public static final ConnectionType TYPE = ConnectionType.TCP_CLIENT;
    public TcpClientConfig config;
    
    public Socket socket;
    public InputStream input;
    public OutputStream output;
    
    public TcpClientConnection(TcpClientConfig config) {
        this.config = config;
        this.socket = null;
        this.input = null;
        this.output = null;
    }
    
    @Override
    public void reset() {
        try {
            this.close();
        } catch (ConnectionException ex) {
            //closeQuietly
        }
    }

    @Override
    public ConnectionType getType() {
        return TYPE;
    }
    
    @Override
    public void close() throws ConnectionException {
        if(this.socket != null) {
            Throwable exception = null;
            // Shutdown, stream close and socket close each run in their own try, so a failure in
            // one step does not stop the rest.
            try { this.socket.shutdownInput(); this.socket.shutdownOutput(); } catch (Throwable ex) { exception = ex; }
            try { this.input.close(); this.output.close(); } catch (Throwable ex) { exception = ex; }
            try { this.socket.close(); } catch (Throwable ex) {
                // The earlier error is printed only when the socket close also fails; the latest
                // failure is the one rethrown.
                if (exception != null) exception.printStackTrace();
                exception = ex;
            }
            // The fields are cleared even when a step failed, so a later connect starts with a
            // fresh socket.
            this.socket = null;
            this.input = null;
            this.output = null;
            if (exception != null) throw new ConnectionException(exception);
        }
    }

    @Override
    public void connect(final int timeout) throws ConnectionException {
        // Does nothing if a socket already exists.
        if(this.socket == null) {
            ConnectionException exception = null;
            try {
                this.socket = new Socket();
                this.socket.connect(new InetSocketAddress(this.config.address, this.config.port), timeout);
                this.input = this.socket.getInputStream();
                this.output = this.socket.getOutputStream();
            } catch (IOException ex) {
                exception = ConnectionException.fromIOException(ex);
            } catch (Throwable ex) {
                exception = new ConnectionException(ex);
            }
            // On any failure, the partly set fields are reset so the connection reads as closed
            // and connect can be retried.
            if (exception != null) {
                this.socket = null;
                this.input = null;
                this.output = null;
                throw exception;
            }
        }
    }
    
    @Override
    public int read(byte[] buffer, int offset, int length) throws ConnectionException {
        try {
            // Returns the number of bytes read, or -1 at end of stream as InputStream does; before
            // connect, input is null and the resulting NullPointerException is wrapped in a
            // ConnectionException.
            return this.input.read(buffer, offset, length);
        } catch (IOException ex) {
            throw ConnectionException.fromIOException(ex);
        } catch (Exception ex) {
            throw new ConnectionException(ex);
        }
    }
    
    @Override
    public void write(byte[] bytes, int offset, int length, String extraCommand) throws ConnectionException {
        try {
            // extraCommand is not used; flushing after each write sends the bytes out instead of
            // leaving them buffered.
            this.output.write(bytes, offset, length);
            this.output.flush();
        } catch (IOException ex) {
            throw ConnectionException.fromIOException(ex);
        } catch (Exception ex) {
            throw new ConnectionException(ex);
        }
    }
}
