/*
 * Supplies connections: it reports whether it is enabled, opens a named server endpoint, or opens
 * a client connection to an address, optionally insecure.
 */
package app.bluetooth;

public abstract interface ConnectionFactory {
  public abstract boolean isEnabled();
  
  public abstract ServerConnector openServer(String name)
    throws ConnectionException;
  
  public abstract PairableConnection openConnection(String address, boolean insecure)
    throws ConnectionException;
}
