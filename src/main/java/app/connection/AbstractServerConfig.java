/*
 * Settings base for a remote endpoint: an address and a port, saved under SERVER_ADDRESS and
 * SERVER_PORT at format version 1. Subclasses change the defaults by overriding getDefaultAddress
 * and getDefaultPort, which both the no-argument constructor and readFrom use.
 */
package app.connection;

import app.stdio.PreferenceStore;
import device.error.FormatException;

public abstract class AbstractServerConfig extends ConnectionSettings {
    public String address;
    public int port;
    
    @Override
    public int getVersion() {
        return 1;
    }
    
    public String getDefaultAddress() { return "127.0.0.1"; }
    
    public int getDefaultPort() { return 9999; }
    
    public void setAddress(final String address) {
        // A null address becomes an empty string, so address is not null after this call.
        this.address = address != null ? address : "";
    }
    
    public AbstractServerConfig() {
        // These overridable getters run from the constructor, so a subclass override executes
        // before that subclass's own fields are initialised.
        setAddress(getDefaultAddress());
        port = getDefaultPort();
    }
    
    public AbstractServerConfig(String address, int port) {
        this.address = address != null ? address : "";
        this.port = port;
    }

    @Override
    public void writeTo(final PreferenceStore to, final int version) {
        to.putString("SERVER_ADDRESS", address);
        to.putInt("SERVER_PORT", port);
    }

    @Override
    public void readFrom(final PreferenceStore from, final int version) throws FormatException {
        if (version != 1) {
            throw new FormatException(FormatException.FormatError.UNKNOWN_DATASOURCE_VERSION);
        }
        address = from.getString("SERVER_ADDRESS", getDefaultAddress());
        port = from.getInt("SERVER_PORT", getDefaultPort());
    }
}
