/*
 * Wraps the connector f_2 as a PairableConnection and reaches the wrapped socket's methods through
 * java.lang.reflect. connect builds a PairingWaiter, which installs itself on the connector and
 * polls once a second until pairing is signalled, then takes the socket from the connector. The
 * stream getters and disconnect then work on that socket's fields. connect must run before either
 * open*Stream call, and disconnect drops the socket, so a later connect repeats the pairing wait.
 */
package app.bluetooth.reflect;

import android.util.Log;

import app.bluetooth.ConnectionException;
import app.bluetooth.PairableConnection;

import f.a.a.a.c_2;
import f.a.a.a.d_2;
import f.a.a.a.f_2;
import f.a.a.a.g_2;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class ReflectiveBluetoothConnection
  implements PairableConnection
{
  public f_2 connector;
  public c_2 socket;
  /**
   * Captured once from connector.a() at construction. getName and toString return this copy, while
   * getAddress reads the connector on each call.
   */
  public String address;
  
  public ReflectiveBluetoothConnection(f_2 connector)
  {
    this.connector = connector;
    this.socket = null;
    this.address = connector.a();
   
  }
  
  public void close()
  {
    disconnect();
  }
  
  /**
   * Requires a prior connect: with socket null the field access throws a NullPointerException,
   * which is reported as ConnectionException("getOutputStream"). openInputStream behaves the same
   * way.
   */
  public OutputStream openOutputStream()
    throws ConnectionException
  {
    try {
            // the stream of the wrapped socket is fetched by reflection once and then cached
            d_2.b_2 socketImpl = (d_2.b_2) socket;
            if (socketImpl.f == null) {
                Object stream = socketImpl.d.getMethod("getOutputStream").invoke(socketImpl.c);
                socketImpl.f = socketImpl.new b_3((OutputStream) stream);
            }
            return socketImpl.f;
        }
        catch (final Exception cause) {
            throw new ConnectionException("getOutputStream", cause);
        }
    
  }
  
  public InputStream openInputStream()
    throws ConnectionException
  {
    try {
            // the stream of the wrapped socket is fetched by reflection once and then cached
            d_2.b_2 socketImpl = (d_2.b_2) socket;
            if (socketImpl.e == null) {
                Object stream = socketImpl.d.getMethod("getInputStream").invoke(socketImpl.c);
                socketImpl.e = socketImpl.new a_2((InputStream) stream);
            }
            return socketImpl.e;
        }
        catch (final Exception cause) {
            throw new ConnectionException("getInputStream", cause);
        }
   
  }
  
  /**
   * This is the same value PairingWaiter reads to decide whether any waiting is needed.
   */
  public boolean isBonded()
  {
    return ((d_2.c_2) connector).b();
  }
  
  public String getAddress()
  {
    return ((d_2.c_2) connector).a;
    
  }
  
  public void connect()
    throws ConnectionException
  {
    // An existing socket makes connect a no-op, so repeated calls don't restart the pairing wait.
    if (this.socket != null) {
      return;
    }

    try {
      PairingWaiter pairingWaiter = new PairingWaiter();
      socket = pairingWaiter.awaitConnection();
    } catch (Exception e) {
      // Any failure, including the waiter's PIN error, is wrapped. For example, a PIN request
      // surfaces with the message "openSocket caused by PIN requested".
      throw new ConnectionException("openSocket", e);
    }
  }
  
  public String getName()
  {
    return address;
  }
  
  public void disconnect()
  {
    // Teardown order is: close the cached input stream, close the cached output stream, then call
    // destroy reflectively and drop the port entry from socketImpl.a.d. Each failure is swallowed
    // so later steps still run, though the port entry is removed only when destroy succeeds.
    if (socket != null) {
      d_2.b_2 socketImpl = (d_2.b_2)socket;
      String deviceAddress = socketImpl.a.a;
      int port = socketImpl.b;

      Log.d("BluetoothSocket", "Closing socket to " + deviceAddress + " on port " + port);

      if (socketImpl.e != null) {
        try {
          socketImpl.e.close();
        }
        catch (Exception localException1)
        {
        }

      }

      if (socketImpl.f != null) {
        try
        {
          socketImpl.f.close();
        }
        catch (Exception localException2)
        {
        }

      }

      try
      {
        Method methodDestroy = socketImpl.d.getMethod("destroy", new Class[0]);
        methodDestroy.invoke(socketImpl.c, new Object[0]);
        socketImpl.a.d.remove(new Integer(socketImpl.b));
      }
      catch (Exception localException3)
      {
      }

      // Cleared even when teardown failed, so the next connect performs a fresh pairing wait and
      // socket fetch.
      socket = null;

    }
  }
  
  public String toString()
  {
    return address;
  }
  
  /**
   * Blocks connect until pairing is signalled. Constructing it stores it in the connector's c
   * field, replacing any earlier waiter, and it starts as paired when isBonded would already
   * return true, so the wait loop is skipped.
   */
  public class PairingWaiter
    implements g_2
  {
    public String pinError = null;
    public boolean paired = false;
    
    public PairingWaiter()
    {
      this.paired =((d_2.c_2) ReflectiveBluetoothConnection.this.connector).b();
      ((d_2.c_2) ReflectiveBluetoothConnection.this.connector).c = this;
    }

    public c_2 awaitConnection() throws ConnectionException
    {
      // Polls every second. pinError is checked only after each sleep and only while unpaired, so
      // a PIN request ends the wait within about a second unless pairing is signalled first.
      while (!this.paired)
      {
        try {
          Thread.sleep(1000L);
          if (this.pinError != null) {
            throw new ConnectionException(this.pinError);
          }
        }
        catch (ConnectionException ioe) {
          throw ioe;
        }
        catch (Throwable localThrowable) {
          Log.e("TEC-IT Bluetooth V1", "Sleep error", localThrowable);
        }
      }

      return ((d_2.c_2) ReflectiveBluetoothConnection.this.connector).a(4353);
    }
    
    /**
     * Sets the flag the wait loop checks, ending the wait at its next check.
     */
    public void b()
    {
      Log.i("TEC-IT Bluetooth V1", "paired");
      this.paired = true;
    }
    
    /**
     * Makes the next poll in awaitConnection throw with this text.
     */
    public void c()
    {
      Log.i("TEC-IT Bluetooth V1", "pinRequested");
      this.pinError = "PIN requested";
    }
  }
}
