/*
 * Drives the login handshake with a connected device over the StdIO service. sendLoginData checks
 * a connection ID, then either sends the prebuilt connect message or attaches this object as
 * listener. The LoginEventReceiver turns service broadcasts into calls to sendLoginData,
 * fetchResponse, handleIoState and shutdown. Every outcome goes through notifyLoginState, which
 * records state and message in the shared ConnectionSettings and informs the listener. The
 * autoConnect flag in those settings carries a pending ID from a send attempt to the later
 * device-connected callback.
 */
package app.login;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.common.AppUtils;
import app.config.AppConfig;
import app.connections.list.AddIn;
import app.connections.list.ConnectionManager;
import app.login.json.ConnectMessage;
import app.login.json.JsonMessage;
import app.login.json.JsonSender;
import app.login.json.LogMessage;
import c.d.a.f.editor.ScanStatus;
import c.d.a.f.editor.StdIOServiceManager;
import c.d.a.f.editor.StdIOServiceManager.CallbackType;
import app.wizard.fragments.ConnectionSettings;
import app.wizard.fragments.ConnectionSettings.ConnectionState;
import device.error.ApiException;
import app.log.LogManager;
import app.log.Logger;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.stdio.StdIOBroadcastReceiver;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

public class OfficeLoginManager implements StdIOServiceManager.ReceiverProvider {

	public static Logger log = LogManager.getLogger("ACME OfficeLoginManager");

	/**
	 * Interface to make this class GUI independent.
	 */
	public interface LoginListener {
		void onStateChanged(ConnectionState aState);
		void onMessage(String aMessage);
	}

	public LoginListener listener;
	public JsonSender messageSender;
	public ConnectionSettings loginData;
	public Context context;
	public StdIOServiceManager ioManager;
	public StdIOBroadcastReceiver receiver;

	public OfficeLoginManager(Context context, ConnectionSettings aLoginData, LoginListener aListener) {
		// A null context is kept as null; otherwise the application context is held, while the
		// receiver gets the context exactly as passed.
		this.context = (context == null ? null : context.getApplicationContext());
		this.ioManager = StdIOServiceManager.getInstance();
		// connection message with the device credentials
		ConnectMessage message = new ConnectMessage();
		AppConfig config = AppConfig.getInstance();
		message.deviceId = app.core.main.config.AppUtils.getAppVersionUpper(this.context);
		message.password = app.core.main.config.AppUtils.computeLicenseHash(this.context);
		message.model = config.getDeviceModel();
		message.versionCode = JsonMessage.getAppId(this.context);
		// Built once with this device's credentials and reused by each sendLoginData call.
		this.messageSender = message;
		this.loginData = aLoginData;
		this.receiver = new LoginEventReceiver(context);
		this.listener = aListener;
	}

	/**
	 * Handles login data (connection ID)
	 * 
	 * @param aConnectionId ID received, must be an 8-digit hexadecimal string
	 */
	public void sendLoginData(String aConnectionId, boolean startServiceFlag) {
		// Validate the data (8-digit hex)
		log.warn("++++++ sendLoginData: %s, open=%s", aConnectionId, startServiceFlag);

		// Requires exactly 8 characters of uppercase hex: "00A1B2C3" passes, "00a1b2c3" fails the
		// pattern and "ABC" fails the length.
		boolean valid = !TextUtils.isEmpty(aConnectionId) && (aConnectionId.length() == 8);
		valid = valid && Pattern.matches("[A-F0-9]*", aConnectionId); // uppercase hex pattern

		if (valid) {
			// remember for autoconnect
			loginData.address = aConnectionId;
			// Set before the connection check, so that if the device is not ready yet the ID is
			// sent again by the CALLBACK_DEVICE_CONNECTED handler.
			loginData.autoConnect = true;

			// Sends only when this object is the active listener and the service is connected and
			// ready; otherwise nothing goes out now, and startup is called only if
			// startServiceFlag is true.
			if (ioManager.isActiveListener(this) && ioManager.isConnectedAndReady()) {
				// Send connection message
				messageSender.send(aConnectionId, null);

				// In case of an error, notify the error message; otherwise try to send the data
				if (!((JsonMessage)messageSender).getErrorMessage().isEmpty()) {
					// A message-building error keeps the CONNECTED state and shows the error text.
					notifyLoginState(ConnectionState.CONNECTED, ((JsonMessage)messageSender).getErrorMessage());
				} else {
					log.warn("++++++++" + ((JsonMessage)messageSender).payload);
					try {
						// The casts assume messageSender is a JsonMessage, which holds for the
						// ConnectMessage set in the constructor.
						ioManager.sendData(((JsonMessage)messageSender).toBytes());
						notifyLoginState(ConnectionState.DATA_SENT, null);
					} catch (ApiException e) {
						notifyLoginState(ConnectionState.ERROR, context.getString(R.string.fragment_wizard__login_method_error_cannot_send));
					}
				}
			} else if (startServiceFlag) {
				// Activate receiver and wait for intent
				startup();
			}

		} else {
			// Invalid code
			notifyLoginState(ConnectionState.ERROR, context.getString(R.string.fragment_wizard__login_method_error_invalid_code, aConnectionId));
		}
	}

	public final void fetchResponse() {
		log.warn("++++++ fetchResponse");

		// Retrieve the response data
		byte[] buffer = ioManager.readData();
		log.warn("++++++ fetchResponse: data received ==> data=%s",
				new String(buffer, 0, buffer.length, StandardCharsets.UTF_8));
		// Parse the JSON
		LogMessage response = new LogMessage(context);
		// Decodes and parses the whole buffer; failures end up in the response's error rather than
		// as exceptions.
		response.parseBytes(buffer, 0, buffer.length);

		// Notify listener
		log.warn("++++++ RESPONSE: %s", response);
		// disable auto login
		loginData.autoConnect = false;
		// update the connection IDs
		List<AddIn> addins = response.connections;
		// The registry is replaced with the parsed add-ins even when parsing failed, in which case
		// the list is empty.
		ConnectionManager.getInstance().registry.replaceAll(addins, true);
		// Notify the response result
		if(! response.getErrorMessage().isEmpty()) {
			notifyLoginState(ConnectionState.CONNECTED, response.getErrorMessage());
		} else {
			// ERROR responses keep CONNECTED and show the translated server text, INFO moves to
			// DATA_RECEIVED, and NOT_INIT changes nothing.
			switch(response.resultType) {
				case ERROR:
					notifyLoginState(ConnectionState.CONNECTED, response.data);
					break;
				case INFO:
					notifyLoginState(ConnectionState.DATA_RECEIVED, null);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Shutdown communications and broadcast receiver.
	 */
	public void shutdown() {
		log.warn("++++++ shutdown");
		ioManager.detachListener(this);
	}

	/**
	 * Activate broadcast receiver.
	 */
	public void startup() {
		log.warn("++++++ startup");
		// Attaches when not yet the active listener or when the service is not connected, so
		// repeated calls while connected as listener do nothing.
		if (!ioManager.isActiveListener(this) || !ioManager.isConnected()) {
			ioManager.attachListener(this);
		}
	}

	public final void notifyLoginState(ConnectionState eState, String sMessage) {
		log.warn("++++++ LOGIN STATE: eState=%s sMessage=%s", eState, sMessage);
		// save in persistence
		if (!eState.equals(loginData.state)) {
			loginData.state = eState;
			if (listener != null) listener.onStateChanged(eState);
		}
		// Update and notify message
		loginData.message = sMessage;
		if (listener != null) listener.onMessage(sMessage);
	}

	public final void handleIoState(device.connection.ConnectionState devState) {
		log.warn("++++++ IO STATE: devState=%s", devState);
		// DISABLED and STOPPED both map to CLOSED; a state not listed here changes nothing.
		switch (devState) {
			case UNKNOWN:
				notifyLoginState(ConnectionState.NOT_AVAILABLE, null);
				break;
			case DISABLED:
				notifyLoginState(ConnectionState.CLOSED, null);
				break;
			case STOPPED:
				notifyLoginState(ConnectionState.CLOSED, null);
				break;
			case STARTING:
				notifyLoginState(ConnectionState.CONNECTING, null);
				break;
			case STARTED:
				notifyLoginState(ConnectionState.CONNECTED, null);
				break;
			case RECONNECTING:
				notifyLoginState(ConnectionState.PREPARE_CONNECTION, null);
				break;
			case STOPPING:
				notifyLoginState(ConnectionState.CLOSING, null);
				break;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see c.d.a.f.editor.StdIOServiceManager.ReceiverProvider#getReceiver()
	 */
	@Override
	public StdIOBroadcastReceiver getReceiver() {
		return receiver;
	}

	/**
	 * Inner class LoginEventReceiver
	 *
	 * Notifications of StdIO Service events
	 */
	public class LoginEventReceiver extends StdIOBroadcastReceiver {

		public Context context;
		/**
		 * Tracks registration so that onStdClose unregisters at most once.
		 */
		public boolean registered;

		public LoginEventReceiver(Context context) {
			this.context = context;
			this.registered = false;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.milerio.android.bluescanner.stdio.StdIOBroadcastReceiver#onStdInput()
		 */
		@Override
		public void onStdInput() {
			IntentFilter acceptFilter = new IntentFilter();
			// Registers one action per CallbackType, named by its qualified enum name, which
			// onReceive parses back into the type.
			for (CallbackType eType : CallbackType.values()) acceptFilter.addAction(AppUtils.getQualifiedEnumName(eType));
			// The flagged overload exists from API 33; RECEIVER_NOT_EXPORTED keeps broadcasts from
			// other apps out.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(this, acceptFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(this, acceptFilter);
			}
			registered = true;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.milerio.android.bluescanner.stdio.StdIOBroadcastReceiver#onStdClose()
		 */
		@Override
		public void onStdClose() {
			try {
				if (registered) {
					// An IllegalArgumentException from a receiver that is not registered is
					// swallowed below and leaves the flag unchanged.
					context.unregisterReceiver(this);
					registered = false;
				}
			} catch (IllegalArgumentException ignored) {
				// receiver was not registered
			}
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			// The action string is mapped back to the CallbackType it was registered under.
			CallbackType eType = AppUtils.parseEnumParam(CallbackType.class, action);

			// Handle event (by position of the callback type)
			log.warn("++++++ Callback received: %s", eType);
			switch (eType) {
				case CALLBACK_DEVICE_CONNECTED:
					if (loginData.autoConnect) {
						// Passes false so that a connect event resends the saved ID without
						// attaching again.
						sendLoginData(loginData.address, false);
					}
					break;
				case CALLBACK_RESPONSE_AVAILABLE: /* Data received from the device */
					// Retrieve the response data
					fetchResponse();
					break;
				case CALLBACK_DEVICE_CONNECTION_LOST: /* disconnected */
					// abort logging in
					notifyLoginState(ConnectionState.CLOSED, this.context.getString(R.string.fragment_wizard__login_method_error_cannot_send));
					// State and message are reported before detaching, so the listener sees CLOSED
					// with the send error text.
					shutdown();
					break;
				case CALLBACK_DEVICE_STATE_CHANGED: /* state change */
					// Transmitted device connection state has changed
					if (extras != null) {
						// The state arrives as a Serializable extra under
						// StdIOServiceManager.deviceStateExtra; a missing bundle or value is
						// ignored.
						device.connection.ConnectionState state =
								(device.connection.ConnectionState) extras.getSerializable(StdIOServiceManager.deviceStateExtra);
						if (state != null) handleIoState(state);
					}
					break;
				case CALLBACK_DEVICE_ERROR: /* error */
					// Device errors are only logged from the manager's last status; the login
					// state is not changed.
					ScanStatus status = ioManager.getLastStatus();
					Exception ex = status.getException();
					log.info("++++++ Exception: %s", ex == null ? null : ex.getLocalizedMessage());
					log.info("++++++ Message: %s", status.getMessageCode());
					break;
				default:
					log.fine("++++++ Internal Error: Invalid Callback Type: %s", eType);
			}
		}

	}

}
