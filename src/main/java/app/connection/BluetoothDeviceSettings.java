/*
 * Stores the address, name and class of a remote Bluetooth device plus an insecure flag, persisted
 * as format version 1 in a PreferenceStore. The three device values are kept as a single JSON
 * array string under BLUETOOTH_DEVICE and the flag under RFCOMM_INSECURE. readFrom reverses
 * writeTo through parseJson. The settings count as valid once the address differs from the default
 * one.
 */
package app.connection;

import app.common.AppUtils;
import app.stdio.PreferenceStore;

import device.error.FormatException;

import org.json.JSONArray;
import org.json.JSONException;

public class BluetoothDeviceSettings extends ConnectionSettings {

	/**
	 * Example: toJson("x", "y", 7) gives the string ["x","y",7].
	 */
	public static String toJson(final String address, final String name, final int deviceClass) {
		JSONArray values = new JSONArray();

		values.put(address);
		values.put(name);
		values.put(deviceClass);

		return values.toString();
	}

	/**
	 * Always returns three slots. On null input or a JSON error the missing entries stay null, and
	 * any entries read before the error are kept.
	 */
	public static String[] parseJson(final String deviceJson) {
		final String[] result = new String[3];

		if (deviceJson != null) {
			try {
				JSONArray values = new JSONArray(deviceJson);

				result[0] = values.getString(0);

				result[1] = values.getString(1);

				// The class is stored as a number and comes back as a decimal string, e.g. 0x1F00
				// becomes "7936".
				result[2] = Integer.toString(values.getInt(2));
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}

		return result;
	}

	public BluetoothDeviceSettings() {
		super();

		address = "00:00:00:00:00:00";
		name = "Unknown";
		deviceClass = 0x1F00;
		insecure = true;
	}

	public BluetoothDeviceSettings(String address) {
		super();

		setAddress(address);
		setName("Unknown");
		deviceClass = 0x1F00;
		insecure = true;
	}

	public BluetoothDeviceSettings(String address, String name, int deviceClass, boolean insecure) {
		super();

		setAddress(address);
		setName(name);
		this.deviceClass = deviceClass;
		this.insecure = insecure;
	}

	@Override
	public boolean isValid() {
		return !AppUtils.isEqualNullSafe(address, "00:00:00:00:00:00");
	}

	@Override
	public int getVersion() {
		return 1;
	}

	public void setAddress(String value) {
		// Both setters turn null into an empty string, so address and name are never null after
		// them.
		address = value != null ? value : "";
	}

	public void setName(String value) {
		name = value != null ? value : "";
	}

	@Override
	public ConnectionSettings copy() {
		return new BluetoothDeviceSettings(this.address, this.name, this.deviceClass, this.insecure);
	}

	@Override
	public void writeTo(PreferenceStore store, int version) {
		store.putString("BLUETOOTH_DEVICE", toJson(address, name, deviceClass));
		store.putBoolean("RFCOMM_INSECURE", insecure);
	}

	@Override
	public ConnectionType getType() {
		return type;
	}

	@Override
	public void readFrom(PreferenceStore store, int version) throws FormatException {
		if (version != 1) {
			throw new FormatException(FormatException.FormatError.UNKNOWN_DATASOURCE_VERSION);
		}

		// A missing key falls back to the JSON of the default address, name and class.
		String json = store.getString("BLUETOOTH_DEVICE", toJson("00:00:00:00:00:00", "Unknown", 0x1F00));
		insecure = store.getBoolean("RFCOMM_INSECURE", true);

		String[] data = parseJson(json);
		setAddress(data[0]);
		setName(data[1]);
		// If parseJson left data[2] null, parseInt throws NumberFormatException rather than
		// FormatException.
		deviceClass = Integer.parseInt(data[2]);
	}

	public static final ConnectionType type = BluetoothClientConnection.type;

	public String address;
	public String name;
	public int deviceClass;
	public boolean insecure;
}
