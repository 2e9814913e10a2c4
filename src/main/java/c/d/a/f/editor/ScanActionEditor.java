package c.d.a.f.editor;

import android.text.TextUtils;

import app.config.AppConfig;
import app.scanner.settings.BluescannerPreferences;
import app.preferences.ResourcePreferences;
import app.connection.AbstractPortConfig;
import app.connection.AbstractServerConfig;
import app.connection.ConnectionSettings;
import app.connection.HttpConfig;
import app.connection.ServerSettings;
import app.connection.SslConfig;
import app.connection.TcpClientConfig;
import app.connection.TcpServerConfig;
import app.connection.UdpClientConfig;
import app.connection.UdpServerConfig;
import app.connection.WebSocketSettings;
import device.connection.DeviceSettings;

/**
 * Editor for the device settings used by the scan action.
 */
public class ScanActionEditor {
	/** Resource preferences to load additional resources from. */
	public ResourcePreferences prefs;
	/** The global application configuration */
	public AppConfig config;
	/** The scanner service manager. */
	public StdIOServiceManager saver;

	/** The scan action. */
	public DeviceSettings item;
	/** The SSL configuration; cached internally. */
	public SslConfig state;


	/**
	 * Creates a new editor instance for the scan action.
	 *
	 * @param prefs The <i>Android</i> resource preferences.
	 */
	public ScanActionEditor(ResourcePreferences prefs) {
		super();

		this.prefs = prefs;

		config = AppConfig.getInstance();
		saver = StdIOServiceManager.getInstance();

		item = null;
		state = null;
	}

	/**
	 * Returns the server address for the current device settings to be shown by the editor.
	 *
	 * @return The server address; the configured host name if none is set.
	 */
	public String getText() {
		String	ret=null;
		// Only the client-style types and the web socket client carry an address; every other type
		// leaves ret null and falls back to the configured host name.
		switch (item.datasourceType) {
			case HTTP_CLIENT:
			case TCP_CLIENT:
			case UDP_CLIENT:
			case WEBSOCKET_CLIENT:
				ret = ((AbstractServerConfig)item.datasourceSettings).address;
				break;
		}
		// An empty address counts as unset, so a cleared field shows the configured host name
		// instead of blank.
		if(TextUtils.isEmpty(ret))
			ret = config.getHostName();

		return ret;
	}

	/**
	 * Returns the server port for the current device settings to be shown by the editor.
	 *
	 * @return The server port; the configured TCP port if none is set.
	 */
	public int getValue() {
		// -1 marks "no port read"; a stored port of -1 is also replaced by the configured TCP
		// port.
		int	ret=-1;
		ConnectionSettings	settings = item.datasourceSettings;
		switch (item.datasourceType) {
			case HTTP_CLIENT:
			case TCP_CLIENT:
			case UDP_CLIENT:
			case WEBSOCKET_CLIENT:
				ret = ((AbstractServerConfig)settings).port;
				break;
			// Server-side types, the web socket server among them, keep their port in AbstractPortConfig,
			// not AbstractServerConfig.
			case TCP_SERVER:
			case UDP_SERVER:
			case WEBSOCKET_SERVER:
				ret = ((AbstractPortConfig)settings).port;
				break;
		}
		if(ret==-1)
			ret = config.getTcpPort();

		return ret;
	}

	/**
	 * Returns the SSL configuration for the current device settings, if any.
	 *
	 * @return The instance or <code>null</code> if unavailable.
	 */
	public final SslConfig getState() {
		// The SSL config is looked up once and cached; if item is replaced, state must be reset to
		// null or the old item's config is returned.
		if(state==null) {
			ConnectionSettings settings = item.datasourceSettings;
			// Types other than HTTP client and the two web socket types have no SSL config, so
			// state stays null and is looked up again on each call.
			switch (item.datasourceType) {
				case HTTP_CLIENT:
					state = ((HttpConfig)settings).ssl;
					break;

				case WEBSOCKET_SERVER:
					state = ((WebSocketSettings)settings).settings;
					break;

				case WEBSOCKET_CLIENT:
					state = ((ServerSettings)settings).settings;
					break;
			}
		}

		return state;
	}

	/**
	 * Sets the option to use SSL or not on the device.
	 *
	 * @param value If <code>true</code>, SSL will be used; otherwise not.
	 */
	public void setActive(boolean value) {
		SslConfig state = getState();
		// Without an SSL config nothing is changed or saved, so the call is silently ignored.
		if(state != null) {
			state.sslEnabled = value;
			saver.configureDevice(item);
		}
	}

	/**
	 * Sets the 'host name' text.
	 *
	 * @param text The new 'host name'.
	 */
	public void setText(String text) {
		boolean	doSave=true;
		ConnectionSettings settings = item.datasourceSettings;
		// The cast per type must match the concrete settings class; a mismatched datasourceType
		// throws ClassCastException.
		switch (item.datasourceType) {
			case HTTP_CLIENT:
				((HttpConfig)settings).address = text!=null ? text : "";
				break;
			case TCP_CLIENT:
				((TcpClientConfig)settings).address = text!=null ? text : "";
				break;
			case UDP_CLIENT:
				((UdpClientConfig)settings).address = text!=null ? text : "";
				break;
			case WEBSOCKET_CLIENT:
				((ServerSettings)settings).address = text!=null ? text : "";
				break;
			// Types without an address are neither changed nor saved.
			default:
				doSave = false;
				break;
		}

		if(doSave) {
			saver.configureDevice(item);
		}
	}

	/**
	 * Sets the 'port' text.
	 *
	 * @param value The new 'port'.
	 */
	public void setValue(int value) {
		boolean	doSave=true;
		ConnectionSettings	settings = item.datasourceSettings;
		// Unlike setText, every port-carrying type is handled here, including server types.
		switch (item.datasourceType) {
			case HTTP_CLIENT:
				((HttpConfig)settings).port = value;
				break;
			case TCP_CLIENT:
				((TcpClientConfig)settings).port = value;
				break;
			case TCP_SERVER:
				((TcpServerConfig)settings).port = value;
				break;
			case UDP_CLIENT:
				((UdpClientConfig)settings).port = value;
				break;
			case UDP_SERVER:
				((UdpServerConfig)settings).port = value;
				break;
			case WEBSOCKET_SERVER:
				((WebSocketSettings)settings).port = value;
				break;
			case WEBSOCKET_CLIENT:
				((ServerSettings)settings).port = value;
				break;
			default:
				doSave = false;
				break;
		}

		if(doSave) {
			saver.configureDevice(item);
		}
	}

	/**
	 * Sets the key store option of the SSL configuration.
	 *
	 * @param value If <code>true</code>, the key store option is enabled; otherwise not.
	 */
	public void setSilent(boolean value) {
		SslConfig state = getState();
		if(state != null) {
			state.keystoreEnabled = value;
			saver.configureDevice(item);
		}
	}

	/**
	 * Sets whether data assembly is enabled.
	 *
	 * @param value If <code>true</code>, data assembly is enabled; otherwise not.
	 */
	public void setVisible(boolean value) {
		// Compared against needsDataAssembly() rather than the field, so a save happens only when
		// the effective value changes.
		if(value != item.needsDataAssembly()) {
			item.dataAssemblyEnabled = value;
			saver.configureDevice(item);
		}
	}

	/**
	 * Sets the data timeout.
	 *
	 * @param value The data timeout.
	 */
	public void setLimit(int value) {
		// Saves only on change, avoiding a device reconfiguration for an unchanged timeout.
		if(value != item.dataTimeout) {
			item.dataTimeout = value;
			saver.configureDevice(item);
		}
	}

	/**
	 * Sets whether the data timeout option is enabled or not.
	 *
	 * @param value If <code>true</code>, the data timeout option is enabled; otherwise not.
	 */
	public void setEnabled(boolean value) {
		if(value != item.dataTimeoutEnabled) {
			item.dataTimeoutEnabled = value;
			saver.configureDevice(item);
		}
	}

	/**
	 * Sets whether a response to sent data is required (the history setting).
	 *
	 * @param value If <code>true</code>, a response is required; otherwise not.
	 */
	public void setResponseRequired(boolean value) {
		prefs.putBoolean(BluescannerPreferences.HISTORY_RESPONSE_REQUIRED_KEY, value);
	}

	/**
	 * Sets how long to wait for a response (the history setting).
	 *
	 * @param value The response timeout.
	 */
	public void setResponseTimeout(int value) {
		prefs.putString(BluescannerPreferences.HISTORY_RESPONSE_TIMEOUT_KEY, value);
	}
}
