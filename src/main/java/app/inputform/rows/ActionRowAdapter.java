/*
 * A list row that shows one action button, whose label and start icon come from the chosen
 * ActionType. createView inflates the row layout and stores an ActionViewHolder as the view's tag;
 * bindView reads that tag back to fill the button, so bindView only works on a view made by
 * createView.
 */
package app.inputform.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.milerio.android.bluescanner.full.R;

public class ActionRowAdapter implements ListItem {

    public static class ActionViewHolder {
        public Button actionButton;

        public ActionViewHolder(View view) {
            this.actionButton = view.findViewById(R.id.activity_inputforms__list_item_ibAction);
        }
    }

    /**
     * Each constant pairs a string resource for the button text with a drawable resource for its
     * icon; both constants currently use the same icon.
     */
    public static enum ActionType {
        ADD_FORM(R.string.activity_inputforms__list_item_tvAction_Add_text, R.drawable.ic_add_accent_24dp),
        ADD_FIELD(R.string.activity_inputform_editor__list_item_tvAction_Add_text, R.drawable.ic_add_accent_24dp);

        public int textResId;
        public int iconResId;

        ActionType(int textResId, int iconResId) {
            this.textResId = textResId;
            this.iconResId = iconResId;
        }
    }


    public ActionType actionType;

    public ActionRowAdapter(ActionType actionType) {
        this.actionType = actionType;
    }

    @Override
    public View createView(Context context, int position, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.activity_inputforms__list_item_action, parent, false);
        view.setTag(new ActionViewHolder(view));
        return view;
    }

    @Override
    public void bindView(Context context, View view) {
        ActionViewHolder viewHolder = (ActionViewHolder) view.getTag();
        ActionType action = this.actionType;

        // The button lookup returns null if the inflated layout lacks that id, in which case
        // binding is skipped instead of throwing.
        if (viewHolder.actionButton != null) {
            viewHolder.actionButton.setCompoundDrawablesWithIntrinsicBounds(action.iconResId, 0, 0, 0);
            viewHolder.actionButton.setText(action.textResId);
        }
    }

    @Override
    public void refreshView(Context context, int position, View view) {
    }

    @Override
    public int getViewType() {
        // The view type is constant for every action row, whatever its ActionType.
        return 1;
    }
}
