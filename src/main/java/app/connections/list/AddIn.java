package app.connections.list;

/**
 * Data holder for one add-in shown in the connection list.
 */
public class AddIn {

    /**
     * Invalid is the initial state. Disconnected causes removal in AddInRegistry.addOrUpdate.
     */
    public static enum ConnectionState {
        Online,Paused,Offline,Disconnected,Invalid
    }

    public String addInId;
    public String name;
    public ConnectionState state;
    public boolean toDelete;
    public boolean added;

    /**
     * Instantiates a new add in.
     * @param addInId the add-in id
     */
    public AddIn(String addInId) {
        this.addInId = addInId;
        this.name = null;
        // A new add-in starts Invalid, not deleted, and not yet marked as added by a registry
        // update.
        this.state = ConnectionState.Invalid;
        this.toDelete = false;
        this.added = false;
    }

    /**
     * To string.
     * @return the string
     */
    @Override
    public String toString() {
        return String.format("add-in=%s ( name=%s, state=%s, toDelete=%s, added=%s)", addInId, name, state, toDelete,
                added);
    }

}
