package scan.model;

/**
 * Marker interface for the entries of the {@link ResultRegistry}.
 */
public interface ResultExtra {

}
