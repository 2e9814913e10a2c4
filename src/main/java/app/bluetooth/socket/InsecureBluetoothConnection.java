/*
 * Connection variant whose socket opening can try an insecure RFCOMM socket first and fall back to
 * the parent's secure socket.
 */
package app.bluetooth.socket;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.bluetooth.ConnectionException;

import com.milerio.bluetooth.android.sdk2x.OfficialBluetoothAdapter;

@SuppressLint("NewApi")
public class InsecureBluetoothConnection extends BluetoothSocketConnection {
  /**
   * Decides whether openSocket attempts the insecure socket before the secure one; false goes
   * straight to the parent's path.
   */
  public boolean insecure;
  
  public InsecureBluetoothConnection(BluetoothAdapter bluetoothAdapter, BluetoothDevice bluetoothDevice, boolean insecure) {
    super(bluetoothAdapter, bluetoothDevice);
    this.insecure = insecure;
  }

  /**
   * After any insecure failure, the partly opened socket is closed, the error is dropped, and the
   * secure path runs. If that also fails, only its error reaches the caller, so a failing insecure
   * attempt costs one extra connection attempt.
   */
  public BluetoothSocket openSocket(BluetoothDevice bluetoothDevice) throws ConnectionException {
    if (this.insecure) {
        BluetoothSocket bluetoothSocket = null;
        try {
           bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(OfficialBluetoothAdapter.SPP_UUID);
           this.adapter.cancelDiscovery();
           bluetoothSocket.connect();
            return bluetoothSocket;
        }
        catch (Exception exception) {
            if (bluetoothSocket != null) {
                try {
                    bluetoothSocket.close();
                }
                catch (Exception exception2) {
                    exception.printStackTrace();
                }
            }
            
        }
    }
    
    return super.openSocket(bluetoothDevice);
  }
}
