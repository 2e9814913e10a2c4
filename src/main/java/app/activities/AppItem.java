package app.activities;

/**
 * Marker interface for entries of the application list.
 */
public interface AppItem {
}
