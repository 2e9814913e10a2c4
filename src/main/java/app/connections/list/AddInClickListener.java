package app.connections.list;

import android.view.View;

/**
 * Handles clicks on an add-in row and its delete icon.
 */
public class AddInClickListener implements View.OnClickListener {

    /** The adapter. */
    public final AddInListAdapter adapter;

    /** The holder. */
    public final AddInListAdapter.ViewHolder holder;

    /** The add in. */
    public final AddIn addIn;

    /**
     * Instantiates a new add in click listener.
     * @param adapter the adapter
     * @param holder the holder
     * @param addIn the add-in
     */
    public AddInClickListener(AddInListAdapter adapter, AddInListAdapter.ViewHolder holder, AddIn addIn) {
        // A new listener is created for each bound row, so addIn always refers to the row's
        // current item.
        this.adapter = adapter;
        this.holder = holder;
        this.addIn = addIn;
    }

    /**
     * On click.
     * @param view the view
     */
    @Override
    public void onClick(View view) {

        // Only the delete icon reacts. Clicks on the rest of the row do nothing. The adapter's
        // listener must be a ConnectionsFragment, or the cast fails.
        if (view == holder.deleteIcon) {
            ((ConnectionsFragment)adapter.listener).showDisconnectDialog(addIn);
        }
    }

}
