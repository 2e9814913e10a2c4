package app.connection;

import app.stdio.PreferenceStore;

import device.error.FormatException;

/**
 * Base for per-type connection settings. Each subclass names its type, copies itself, and reads
 * and writes its fields in a PreferenceStore under the format version from getVersion. isValid is
 * true unless a subclass overrides it.
 */
public abstract class ConnectionSettings implements PreferenceStore.Callback {
	public abstract int getVersion();

	public abstract ConnectionSettings copy();

	public abstract void readFrom(PreferenceStore store, int version) throws FormatException;

	public abstract void writeTo(PreferenceStore store, int version);

	public abstract ConnectionType getType();

	public boolean isValid() {
		return true;
	}
}
