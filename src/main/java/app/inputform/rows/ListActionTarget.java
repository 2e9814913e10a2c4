package app.inputform.rows;

/**
 * Marker type with no members; it is passed through to item view holders.
 */
public interface ListActionTarget
{
}
