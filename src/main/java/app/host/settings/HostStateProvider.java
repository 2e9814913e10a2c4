package app.host.settings;

import app.wizard.base.BaseStateHolder;

/**
 * Supplies the shared host state that the host fragment reads and edits.
 */
public interface HostStateProvider extends BaseStateHolder
{
    /** The current host state. */
    HostState getState();
}
