package app.connection;

import app.stdio.Platform;
import app.stdio.provider.AdapterState;

public abstract class AbstractListenerConnection extends BaseConnection {

    public AbstractListenerConnection(Connection.ConnectionListener listener) {
        super(listener);
    }

    @Override
    public AdapterState getState() {
        // Same as the socket connection: the state comes from the network adapter.
        return Platform.getInstance().factory.getNetworkProvider().getState();
    }
}
