/*
 * Forwards a click to the drag-list holder, which acts only when the clicked view is the delete
 * icon.
 */
package app.inputform.rows;

import android.view.View;

public class ItemClickListener implements View.OnClickListener {

    public final PropertyRows.DragListHolder holder;

    public ItemClickListener(PropertyRows.DragListHolder holder) {
        this.holder = holder;
    }

    public void onClick(View view) {
        this.holder.onItemClicked(view);
    }
}
