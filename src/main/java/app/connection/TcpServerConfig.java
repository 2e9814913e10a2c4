/*
 * Settings for the TCP server connection: a port, inherited from the port base config, and the TCP
 * server type. copy builds a new config with the same port, so changing the copy leaves the
 * original alone.
 */
package app.connection;

public class TcpServerConfig extends AbstractPortConfig {

    public static final ConnectionType TYPE = TcpServer.TYPE;

    public TcpServerConfig() {
    }
    
    public TcpServerConfig(int port) {
        super(port);
    }

    //----------------------------------------------------------------------------------------------
    // ConnectionSettings
    //----------------------------------------------------------------------------------------------

    @Override
    public ConnectionSettings copy() {
        return new TcpServerConfig(this.port);
    }

    @Override
    public ConnectionType getType() { return TYPE; }
}
