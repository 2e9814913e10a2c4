/*
 * Connection base built with a listener; it reports the platform network provider's adapter state
 * as its own.
 */
package app.connection;

import app.stdio.PreferenceStore;
import device.error.FormatException;

/**
 * Settings base holding only a port, stored under the SERVER_PORT key at format version 1. Reading
 * any other version throws a FormatException, and a missing key falls back to 9999, the same port
 * the no-argument constructor sets.
 */
public abstract class AbstractPortConfig extends ConnectionSettings {
    public int port;
    
    @Override
    public int getVersion() {
        return 1;
    }
    
    public AbstractPortConfig() {
        this.port = 9999;
    }
    
    public AbstractPortConfig(int port) {
        this.port = port;
    }

    @Override
    public void writeTo(final PreferenceStore to, final int version) {
        to.putInt("SERVER_PORT", port);
    }

    @Override
    public void readFrom(final PreferenceStore from, final int version) throws FormatException {
        if (version != 1) {
            throw new FormatException(FormatException.FormatError.UNKNOWN_DATASOURCE_VERSION);
        }
        port = from.getInt("SERVER_PORT", 9999);
    }
}
