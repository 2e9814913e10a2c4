package app.bluetooth;

/**
 * A listening Bluetooth server that hands out one client connection per accept.
 */
public interface ServerConnector {
  /**
   * Blocks until a client connects; may return null when the platform gives back no socket.
   */
  Connection accept() throws ConnectionException;
}
