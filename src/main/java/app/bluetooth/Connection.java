/*
 * Defines a stream-based link to a peer: callers open input and output streams, read its address
 * and name, and release it with close.
 */
package app.bluetooth;

import java.io.InputStream;
import java.io.OutputStream;

public abstract interface Connection {
  public abstract void close();
  
  public abstract OutputStream openOutputStream()
    throws ConnectionException;
  
  public abstract InputStream openInputStream()
    throws ConnectionException;
  
  public abstract String getAddress();
  
  public abstract String getName();
}
