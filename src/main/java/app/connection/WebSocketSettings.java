package app.connection;

import app.stdio.PreferenceStore;

import device.error.FormatException;

/**
 * Holds the port a WebSocket server listens on plus an SslConfig, persisted as format version 1.
 * writeTo and readFrom delegate to AbstractPortConfig and do not touch the SslConfig.
 */
public class WebSocketSettings extends AbstractPortConfig {
	public WebSocketSettings() {
		super();

		setSettings(defaultSettings);
	}

	public WebSocketSettings(int port) {
		super();

		// The port is set after super(), while the copy constructor passes it to super instead.
		this.port = port;

		setSettings(defaultSettings);
	}

	/**
	 * The copy keeps the port and copies other.settings.
	 */
	public WebSocketSettings(WebSocketSettings other) {
		super(other.port);

		setSettings(other.settings);
	}

	@Override
	public int getVersion() {
		return 1;
	}

	@Override
	public ConnectionSettings copy() {
		return new WebSocketSettings(this);
	}

	@Override
	public void writeTo(PreferenceStore store, int version) {
		super.writeTo(store, version);
	}

	@Override
	public ConnectionType getType() {
		return type;
	}

	/**
	 * Wraps the value in a new SslConfig instead of keeping the object passed in.
	 */
	public void setSettings(SslConfig value) {
		settings = new SslConfig(value);
	}

	@Override
	public void readFrom(PreferenceStore store, int version) throws FormatException {
		// Any version other than 1 raises FormatException before AbstractPortConfig reads the
		// store.
		if (version != 1) {
			throw new FormatException(FormatException.FormatError.UNKNOWN_DATASOURCE_VERSION);
		}

		super.readFrom(store, version);
	}

	public static final ConnectionType type = WebSocketServerConnection.type;
	public static final SslConfig defaultSettings = new SslConfig();

	public SslConfig settings;
}
