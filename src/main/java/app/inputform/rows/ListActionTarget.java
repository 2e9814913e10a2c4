package app.inputform.rows;

/**
 * Target of the actions of a list item; it is passed through to item view holders.
 */
public interface ListActionTarget
{
    void onDeleteItem(int position);
}
