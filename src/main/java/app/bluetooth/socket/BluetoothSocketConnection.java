/*
 * Wraps an Android BluetoothSocket as a PairableConnection. An instance built from an adapter and
 * a device has no socket until connect resolves the device by address and calls openSocket, which
 * subclasses may override. An instance built around an accepted socket has no adapter, and its
 * streams can be used without connect. disconnect closes and drops the socket, after which connect
 * opens a new one.
 */
package app.bluetooth.socket;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.bluetooth.ConnectionException;
import app.bluetooth.Connection;
import app.bluetooth.PairableConnection;

import com.milerio.bluetooth.android.sdk2x.OfficialBluetoothAdapter;

import java.io.InputStream;
import java.io.OutputStream;

@SuppressLint("NewApi")
public class BluetoothSocketConnection
  implements PairableConnection, Connection
{
  /**
   * Needed by connect and openSocket; it is null for instances made around an accepted socket.
   */
  public BluetoothAdapter adapter;
  public BluetoothSocket socket;
  public BluetoothDevice device;
  
  public BluetoothSocketConnection(BluetoothAdapter bluetoothAdapter, BluetoothDevice bluetoothDevice)
  {
    this.adapter = bluetoothAdapter;
    this.device = bluetoothDevice;
    this.socket = null;
  }
  
  public BluetoothSocketConnection(BluetoothDevice device, BluetoothSocket socket)
  {
    this.adapter = null;
    this.device = device;
    this.socket = socket;
  }
  
  public BluetoothSocket openSocket(BluetoothDevice bluetoothDevice) throws ConnectionException {
    BluetoothSocket bluetoothSocket = null;

    try {
            // Opens a secure RFCOMM socket to the SPP service UUID. Discovery is cancelled before
            // connect because an active discovery scan slows connection attempts.
            bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(OfficialBluetoothAdapter.SPP_UUID);
            this.adapter.cancelDiscovery();
            bluetoothSocket.connect();
            return bluetoothSocket;
        }
        catch (final Exception ex) {
            // A socket that was created but failed to connect is closed. A failure while closing
            // is only printed, and the original error is the one thrown.
            if (null != bluetoothSocket) {
                try {
                    bluetoothSocket.close();
                }
                catch (final Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            throw new ConnectionException("Error while opening insecure/secure socket", ex);
        }
  }
  
  public void close() {
    disconnect();
  }
  
  /**
   * Needs a socket from connect or from the accepting constructor; otherwise the
   * NullPointerException is reported as a ConnectionException.
   */
  public OutputStream openOutputStream() throws ConnectionException {
    try {
            return this.socket.getOutputStream();
        }
        catch (final Exception cause) {
            throw new ConnectionException("Error while getting the output stream", cause);
        }
   
  }
  
  public InputStream openInputStream() throws ConnectionException {
    try {
            return this.socket.getInputStream();
        }
        catch (final Exception cause) {
            throw new ConnectionException("Error while getting the input stream", cause);
        }

  }
  
  public boolean isBonded() {
    // 12 is the platform's BluetoothDevice.BOND_BONDED, so both a bond in progress and no bond
    // give false.
    return this.device.getBondState() == 12;
  }
  
  public String getAddress() {
    return this.device.getAddress();
  }
  
  public void connect() throws ConnectionException {
    String address = getAddress();
    // The device is re-fetched from the adapter by its own address, and an existing socket is kept
    // rather than reopened.
    this.device = this.adapter.getRemoteDevice(address);
    if (this.socket == null) {
      // Dispatches to any subclass override, such as the insecure-first variant.
      this.socket = openSocket(this.device);
    }
  }
   
  public String getName() {
    return this.device.getName();
  }

   public void disconnect() {
    try {
      if (null != this.socket) {
        this.socket.close();
      }
    }
    catch (final Exception ex) {
      // The close error escapes unchecked as a ConnectionException even though disconnect declares
      // no exceptions, so callers of close see it too.
      throw sneakyThrow(new ConnectionException("Error while closing socket", ex));
    }
    finally {
      // Runs even when close fails, so the socket reference is always dropped.
      this.socket = null;
    }
  }

   public String toString() {
    return this.device.getName();
  }

  // rethrows a checked exception from a method that does not declare it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
    // The cast is unchecked after erasure, so the original exception is thrown unchanged; the
    // RuntimeException return type only lets callers write throw.
    throw (T) throwable;
  }
}
