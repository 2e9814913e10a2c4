package app.connection;

/**
 * Enumeration for listing all connection types provided by the app
 * 
 */
public enum ConnectionType {
    BLUETOOTH_CLIENT,
    BLUETOOTH_SERVER,
    HTTP_CLIENT,
    TCP_CLIENT,
    TCP_SERVER,
    UDP_CLIENT,
    UDP_SERVER,
    WEBSOCKET_CLIENT,
    WEBSOCKET_SERVER;
    
    /**
     * Only the four *_SERVER values count as servers; every client type falls through to false.
     */
    public boolean isServer() {
        switch (this) {
            case BLUETOOTH_SERVER:
            case TCP_SERVER:
            case UDP_SERVER:
            case WEBSOCKET_SERVER:
                return true;
        }
        return false;
    }
    
    /**
     * A connection of this type is not kept open: HTTP requests and UDP datagrams.
     */
    public boolean isNonPersistent() {
        return this == HTTP_CLIENT || this == UDP_CLIENT || this == UDP_SERVER;
    }

    /**
     * A lost connection of this type can be reconnected.
     */
    public boolean isReconnectable() {
        return !isNonPersistent();
    }

    public boolean supportsStreaming() {
        // Streaming is limited to non-server types other than HTTP_CLIENT, because HTTP answers
        // each write with one complete response.
        return !isServer() && this != HTTP_CLIENT;
    }

}
