package scan.model;

/**
 * Marker interface for the entries of the {@link ResultRegistry}.
 */
public interface ResultExtra {

    /** Drops the engine's listener and settings. */
    void clear();

}
