/*
 * Its single method yields a ConnectionFactory or fails with ConnectionException.
 */
package app.bluetooth;

/**
 * Creates the Bluetooth adapter implementation for the running platform.
 */
public interface AdapterFactory {
  ConnectionFactory createConnectionFactory() throws ConnectionException;
}
