package app.connection;

import app.stdio.PreferenceStore;

import device.error.FormatException;

/**
 * Holds a target address and port from AbstractServerConfig plus an SslConfig, and reports the
 * WebSocketClient type. writeTo stores the address and port, then lets the SslConfig save itself,
 * and readFrom loads them in the same order. Each instance wraps its SSL settings in a new
 * SslConfig through setSettings instead of keeping the object passed in.
 */
public class ServerSettings extends AbstractServerConfig {
	public ServerSettings() {
		super();

		setSettings(defaultSettings);
	}

	public ServerSettings(String hostname, int port) {
		super(hostname, port);

		setSettings(defaultSettings);
	}

	/**
	 * Keeps the address and port and wraps other.settings in a new SslConfig.
	 */
	public ServerSettings(ServerSettings other) {
		super(other.address, other.port);

		setSettings(other.settings);
	}

	@Override
	public int getVersion() {
		return 1;
	}

	@Override
	public ConnectionSettings copy() {
		return new ServerSettings(this);
	}

	@Override
	public void writeTo(PreferenceStore store, int version) {
		store.putString("SERVER_ADDRESS", address);
		store.putInt("SERVER_PORT", port);
		
		settings.saveSettings(store, true);
	}

	@Override
	public ConnectionType getType() {
		return type;
	}

	public void setSettings(SslConfig value) {
		settings = new SslConfig(value);
	}

	@Override
	public void readFrom(PreferenceStore store, int version) throws FormatException {
		if (version != 1) {
			throw new FormatException(FormatException.FormatError.UNKNOWN_DATASOURCE_VERSION);
		}
		
		// The version is checked before super reads the address and port; the SSL block is then
		// loaded after them, matching writeTo.
		super.readFrom(store, version);

		settings.loadSettings(store, true);
	}

	public static final ConnectionType type = WebSocketClient.TYPE;
	public static final SslConfig defaultSettings = new SslConfig();

	public SslConfig settings;
}
