/*
 * Settings for the UDP server: a port from the port base config and the UDP server type. copy
 * returns a new config with the same port, independent of the original.
 */
package app.connection;

public class UdpServerConfig extends AbstractPortConfig {

    public static final ConnectionType TYPE = UdpServer.TYPE;

    public UdpServerConfig() {
    }

    public UdpServerConfig(int port) {
        super(port);
    }

    //----------------------------------------------------------------------------------------------
    // ConnectionSettings
    //----------------------------------------------------------------------------------------------

    @Override
    public ConnectionSettings copy() {
        return new UdpServerConfig(this.port);
    }

    @Override
    public ConnectionType getType() { return TYPE; }
}
