package app.history.view;

import android.content.Context;

import com.milerio.android.bluescanner.full.R;

/** A fragment to display a confirmation dialog for deleting selected history entries. */
public class DeleteDialogFragment extends HistoryDialogFragment {

    //================================================================================
    // Constructors
    //================================================================================

    /** Starts a new fragment to delete history items. */
    public DeleteDialogFragment() {
        super();
    }
    //================================================================================
    // Public Methods
    //================================================================================

    @Override
    public String getTitle(Context context) {

        // The title is the same whether some entries or all of them are deleted; only the message
        // changes.
        return context.getString(R.string.fragment_history_view__dlgDeleteItems_title);
    }

    @Override
    public String getMessage(Context context) {

        // A count of zero or less, including a missing count argument, selects the text for
        // deleting all entries.
        return context.getString(
            (getItemCount() > 0) ?
            R.string.fragment_history_view__dlgDeleteSelectedItems_message :
            R.string.fragment_history_view__dlgDeleteAllItems_message);
    }
}
