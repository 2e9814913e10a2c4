/*
 * Adapts a BluetoothServerSocket to ServerConnector, turning each accepted client into a
 * BluetoothSocketConnection.
 */
package app.bluetooth.socket;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import app.bluetooth.Connection;
import app.bluetooth.ConnectionException;
import app.bluetooth.ServerConnector;

public class ServerSocketAcceptor
  implements ServerConnector
{
  public BluetoothServerSocket serverSocket;
  
  public ServerSocketAcceptor(BluetoothServerSocket serverSocket)
  {
    this.serverSocket = serverSocket;
  }
  
  /**
   * Blocks until a client connects. A null socket gives null, and the returned connection already
   * holds its socket, so its streams can be opened without connect.
   */
  public Connection accept() throws ConnectionException {
    BluetoothSocket socket;
        try {
            socket = this.serverSocket.accept();
            return (null != socket) ? new BluetoothSocketConnection(socket.getRemoteDevice(), socket) : null;
        }
        catch (final Exception cause) {
            throw new ConnectionException("Error while accepting bluetooth client", cause);
        }
  }
}
