package app.history.view;

import android.content.Context;

import com.milerio.android.bluescanner.full.R;

/** A fragment to display a confirmation dialog for re-sending selected history entries. */
public class ResendDialogFragment extends HistoryDialogFragment {

    //================================================================================
    // Constructors
    //================================================================================

    /** Starts a new fragment to resend history items. */
    public ResendDialogFragment() {
        super();
    }
    @Override
    public String getTitle(Context context) {

        // One title covers resending selected entries and resending all of them.
        return context.getString(R.string.fragment_history_view__dlgResendItems_title);
    }

    @Override
    public String getMessage(Context context) {

        // As in the other dialogs, a count of zero or less selects the text for resending all
        // entries.
        return context.getString(
            (getItemCount() > 0) ?
            R.string.fragment_history_view__dlgResendSelectedItems_message :
            R.string.fragment_history_view__dlgResendAllItems_message);
    }

}
