/*
 * Settings for the UDP client: an address and port held by the server-settings base, plus the UDP
 * client type. copy makes a new, separate config with the same address and port.
 */
package app.connection;

public class UdpClientConfig extends AbstractServerConfig {

    public static final ConnectionType TYPE = UdpClient.TYPE;

    public UdpClientConfig() {
    }
    
    public UdpClientConfig(String address, int port) {
        super(address, port);
    }

    //----------------------------------------------------------------------------------------------
    // ConnectionSettings
    //----------------------------------------------------------------------------------------------

    @Override
    public ConnectionSettings copy() {
        return new UdpClientConfig(address, port);
    }

    @Override
    public ConnectionType getType() { return TYPE; }
 }
