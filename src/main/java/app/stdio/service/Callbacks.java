/*
 * Declares the event contract for the StdIO service: two service-level events and ten events tied
 * to an int handle. CallbackHandler implements it to queue these events and calls it again on its
 * looper thread.
 */
package app.stdio.service;

import app.stdio.platform.ResultStatus;
import device.connection.ConnectionState;

/**
 * Callback handler for StdIO service events.
 * */
public interface Callbacks {

	public interface Listener {

		public void onServiceConnected();
		public void onServiceDisconnected();

		public void onError(int    handle, ResultStatus status);
		public void onStateChanged(int handle, ConnectionState state);
		public void onConnecting(int handle, int attempt);
		public void onConnected(int handle);
		public void onConnectionFailed(int handle, ResultStatus status);
		public void onConnectionLost(int handle, ResultStatus status);
		public void onClientConnected(int handle, String clientInfo);
        public void onClientDisconnected(int handle, String clientInfo);
		public void onDataReceived(int handle, int count);
		public void onDataSent(int handle, int count);
	}
}
