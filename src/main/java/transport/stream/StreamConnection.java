package transport.stream;

import app.bluetooth.ConnectionException;
import app.bluetooth.PairableConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connection working on given input and output streams
 */
public class StreamConnection implements PairableConnection {
    public String name;
    public String address;
    public InputStream input;
    public OutputStream output;

    /**
     * Basic constructor. Creates a {@link StreamConnection}
     *
     * @param deviceName The device name
     * @param deviceAddress The device address
     * @param in Input stream
     * @param out Output stream
     */
    public StreamConnection(String deviceName, String deviceAddress, InputStream in, OutputStream out) {
        name = deviceName;
        address = deviceAddress;
        input = in;
        // A null output falls back to System.out, so output is never null while input is open.
        output = out != null ? out : System.out;
    }

    @Override
    public void close() {
        disconnect();
    }

    @Override
    public OutputStream openOutputStream() {
        return output;
    }

    @Override
    public InputStream openInputStream() {
        return input;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void disconnect() {
        // Input is the open marker: both streams (except a System.out fallback) are closed once, and a second call does nothing.
        if (input != null) {
            try {
                input.close();
                input = null;

                // If closing input throws, output stays open and input stays set, so a later call
                // retries both.
                if (output != System.out) output.close();
                output = null;
            } catch (IOException x) {
                // I/O failures on close surface as ConnectionException rather than IOException;
                // disconnect() declares none, so it is thrown unchecked.
                throw StreamConnection.<RuntimeException>sneakyThrow(new ConnectionException("Close connection", x));
            }
        }
    }

    @Override
    public void connect() {
    }

    @Override
    public boolean isBonded() {
        // Stream connections are always reported as bonded; connect() has nothing to do.
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
