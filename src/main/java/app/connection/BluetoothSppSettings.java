/*
 * Holds the service name that a Bluetooth server endpoint is opened under, persisted as format
 * version 1 under SERVICE_NAME, with "Example SPP" when the key is missing.
 */
package app.connection;

import app.stdio.PreferenceStore;

import device.error.FormatException;

public class BluetoothSppSettings extends ConnectionSettings {

	public BluetoothSppSettings() {
		super();

		serviceName = "Example SPP";
	}

	public BluetoothSppSettings(String serviceName) {
		super();

		// Null becomes an empty string, unlike the default constructor, which uses "Example SPP".
		this.serviceName =  serviceName != null ? serviceName : "";
	}

	@Override
	public int getVersion() {
		return 1;
	}

	@Override
	public ConnectionSettings copy() {
		return new BluetoothSppSettings(this.serviceName);
	}

	@Override
	public void writeTo(PreferenceStore store, int version) {
		store.putString("SERVICE_NAME", serviceName);
	}

	@Override
	public ConnectionType getType() {
		return type;
	}

	@Override
	public void readFrom(PreferenceStore store, int version) throws FormatException {
		// Only version 1 is accepted; other versions raise FormatException before the store is
		// read.
		if (version != 1) {
			throw new FormatException(FormatException.FormatError.UNKNOWN_DATASOURCE_VERSION);
		}

		serviceName = store.getString("SERVICE_NAME", "Example SPP");
	}

	public void setServiceName(String value) {
		serviceName = value != null ? value : "";
	}

	public static final ConnectionType type = BluetoothServerConnection.type;

	public String serviceName;
}
