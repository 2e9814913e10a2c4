/*
 * Shared base for connections, holding a listener that may be null, a ChannelList buffer and a
 * lock object. Each dispatch method and setListener synchronize on that lock, so swapping the
 * listener cannot interleave with a callback. While no listener is set, events are dropped. The
 * readiness and server checks derive from the subclass's getType.
 */
package app.connection;

import device.error.ConnectionException;

/**
 * Abstract Connection class which implements a callback-based interface for any
 * connection, dispatching received data, objects and errors to its listener.
 */
public abstract class BaseConnection implements Connection, Connection.TypeProvider {

    public ChannelList buffer = new ChannelList();
    public Connection.ConnectionListener listener;
    public Object lock = new Object(); // guards access to the listener

    public BaseConnection(){
        this.listener = null;
    }
    
    public BaseConnection(Connection.ConnectionListener listener) {
        this.listener = listener;
    }
    
    /**
     * Returns a reference to this
     */
    @Override
    public Connection.TypeProvider getCallback() {
        return this;
    }
	
	public void dispatchConnected(String remoteAddress) {
		synchronized(lock){
			if(listener != null)
				listener.onConnected(remoteAddress);
		}
	}
    
    public void dispatchError(ConnectionException ex) {
        synchronized(lock){
            // The listener receives a new ConnectionException built from ex, not the instance
            // passed in.
            if(listener != null)
                listener.onError(new ConnectionException(ex));
        }
    }
    
    public void dispatchDisconnected(String remoteAddress) {
        synchronized(lock){
            if(listener != null)
                listener.onDisconnected(remoteAddress);
        }
    }
    
    @Override
    public boolean isReady() {
        // True only for server types whose channel 0 in buffer is open; a client type yields false
        // without touching the buffer.
        return this.getType().isServer() && this.buffer.getChannel(0).isOpen();
    }
    
    @Override
    public boolean isServerType(){
        return this.getType().isServer();
    }
    
    @Override
    public void setListener(Connection.ConnectionListener listener) {
        synchronized(lock) {
            this.listener = listener;
        }
    }
    
    @Override
    public void closeQuietly() {
        try {
            this.close();
        } catch (ConnectionException ex) {
            //Suppress and ignore.
        }
    }
}
