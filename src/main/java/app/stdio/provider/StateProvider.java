package app.stdio.provider;

/**
 * Root Adapter Provider Interface
 */
public interface StateProvider
{

    /**
     * @return the state of the adapter
     */
    public AdapterState getState();
}
