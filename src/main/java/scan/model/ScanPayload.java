package scan.model;

/**
 * Marker interface.
 */
public interface ScanPayload {
}
