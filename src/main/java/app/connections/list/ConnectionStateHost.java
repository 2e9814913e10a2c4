package app.connections.list;

import app.wizard.base.BaseStateHolder;

/**
 * Interface to aggregate many aspects to provide a host for the connection state.
 */
public interface ConnectionStateHost extends BaseStateHolder {

    /**
     * Returns the saved state to apply.
     *
     * @return   the object
     */
    public SavedState getSavedState();

}
