/*
 * A Connection that must be connected explicitly, can be disconnected, and reports whether its
 * peer is bonded.
 */
package app.bluetooth;

public abstract interface PairableConnection extends Connection {
    abstract void disconnect();
    abstract void connect() throws ConnectionException;
    abstract boolean isBonded();
}
