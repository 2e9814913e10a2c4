/*
 * Socket connection base that can be built with or without a listener; it reports the platform
 * network provider's adapter state as its own.
 */
package app.connection;

import app.stdio.Platform;
import app.stdio.provider.AdapterState;

/**
 * Abstract class for socket-based event-based connections.
 * 
 */
public abstract class AbstractSocketConnection extends BaseConnection {
    
    public AbstractSocketConnection(){
        super();
    }
    
    public AbstractSocketConnection(Connection.ConnectionListener callback){
        super(callback);
    }
    
    @Override
    public AdapterState getState() {
        return Platform.getInstance().factory.getNetworkProvider().getState();
    }
}
