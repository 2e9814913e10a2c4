/*
 * Address and port settings for the TCP client connection; copy builds a new config from the
 * current address and port, and getType reports TCP_CLIENT.
 */
package app.connection;

public class TcpClientConfig extends AbstractServerConfig {
    public static final ConnectionType TYPE = TcpClientConnection.TYPE;
    
    public TcpClientConfig() {
        super();
    }
    
    public TcpClientConfig(String address, int port) {
        super(address, port);
    }

    @Override
    public ConnectionSettings copy() {
        return new TcpClientConfig(this.address, this.port);
    }

    @Override
    public ConnectionType getType() {
        return TYPE;
    }

}
