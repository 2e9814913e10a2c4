/*
 * Base class for confirmation dialogs about history entries. Subclasses supply only the title and
 * message, using the item count stored in the arguments. On attach, the host activity's back
 * handler is resolved as the DialogListener. The OK and Cancel buttons, and dismissal by cancel,
 * forward to that listener cast to HistoryFragment, passing this fragment and its arguments so the
 * receiver can tell which operation and items were confirmed.
 */
package app.history.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import app.wizard.base.ActionModeListener;
import app.log.Logger;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.historyview.HistoryViewActivity;

/**
 * A dialog fragment to confirm an operation on the selected history entries.
 *
 * @see DeleteDialogFragment
 * @see ExportDialogFragment
 * @see ResendDialogFragment
 */
public abstract class HistoryDialogFragment extends DialogFragment {

    //================================================================================
    // Constants
    //================================================================================

    // logging
    public static final Logger LOG = HistoryViewActivity.LOG;

    //================================================================================
    // Fields
    //================================================================================

    // data
    public DialogListener listener = null;

    //================================================================================
    // Constructors
    //================================================================================

    /** Starts a new dialog. */
    public HistoryDialogFragment() {

        // nop
    }

    //================================================================================
    // Public Methods
    //================================================================================

    /** Returns the number of selected items passed in the arguments. */
    public int getItemCount() {

        // Arguments must be set before this is called. A missing key reads as 0, which subclasses
        // treat as the all-items case.
        return getArguments().getInt("ARG_ITEM_COUNT");
    }

    /** Attaches the dialog listener provided by the hosting context. */
    public final void attachListener(final Context context) {
        // Logs each attach together with the fragment instance.
        LOG.warn("**** initListener, this=%s", this);

        // A host that does not implement HistoryNavigationListener fails at attach time with a
        // RuntimeException naming it.
        if (!(context instanceof HistoryNavigationListener)) {
            throw new RuntimeException(
                String.format("Internal Error: %s must implement FragmentNavigationListener", context.toString()));
        }

        // The listener is not the host itself but whatever its getBackHandler returns, and that
        // object must implement DialogListener.
        ActionModeListener dialogImpl = ((HistoryNavigationListener) context).getBackHandler();
        if (!(dialogImpl instanceof DialogListener)) {
            throw new RuntimeException(
                String.format("Internal Error: %s must implement DialogListener", dialogImpl.toString()));
        }

        // Every button and cancel handler later reads this stored field, so it has to be set
        // before the dialog can be used.
        listener = (DialogListener) dialogImpl;
        LOG.error("onAttach: listener attached %s", listener);
    }

    /** Returns the title of this dialog. */
    public abstract String getTitle(Context context);

    /** Returns the message of this dialog. */
    public abstract String getMessage(Context context);

    /**
     * The platform Fragment.onAttach(Context) also calls onAttach(Activity) when the host is an
     * activity, so attachListener can run twice; each run stores what the host returns at that
     * moment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        attachListener(context);
    }

    /**
     * Covers platform versions that call only the Activity overload.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        attachListener(activity);
    }

    /**
     * Back presses and outside touches end up here; the stored listener must be a HistoryFragment
     * for the cast to succeed.
     */
    @Override
    public void onCancel(DialogInterface dialog) {

        // The field is copied into a local before the cast.
        DialogListener listener = this.listener;
        ((HistoryFragment) listener).onDialogCancel(this, dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Strings for the title and message are resolved against the hosting activity.
        AlertDialog.Builder builder = null;
        Activity        activity = getActivity();
        {
            builder = new AlertDialog.Builder(activity);
            {
                builder.setTitle(getTitle(activity));
                builder.setMessage(getMessage(activity));
                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                    // The fragment is captured in a field because inside onClick, this refers to
                    // the anonymous listener.
                    final HistoryDialogFragment fragment = HistoryDialogFragment.this;

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which carries DialogInterface.BUTTON_POSITIVE here and BUTTON_NEGATIVE
                        // from the cancel button, so the receiver tells the two apart by that
                        // value alone.
                        LOG.warn("**** onClick - listener=%s, this=%s", fragment.listener, this);
                        ((HistoryFragment) fragment.listener).onDialogResult(fragment, dialog, which, fragment.getArguments());
                    }
                });
                // Cancel is also reported through onDialogResult, not onDialogCancel, which is
                // used only for dismissal.
                builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

                    final HistoryDialogFragment fragment = HistoryDialogFragment.this;

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((HistoryFragment) fragment.listener).onDialogResult(fragment, dialog, which, fragment.getArguments());
                    }
                });
            }
        }
        // The returned dialog is shown and dismissed by DialogFragment.
        return builder.create();
    }

    //================================================================================
    // Interfaces
    //================================================================================

    /** Receives the results of history dialogs. */
    public interface DialogListener {
        /**
         * Called for both buttons, with the fragment's arguments so the receiver knows which items
         * and options were involved.
         */
        void onDialogResult(DialogFragment source, DialogInterface dialog, int which, Bundle arguments);
        /**
         * Called when the dialog is dismissed without pressing a button.
         */
        void onDialogCancel(DialogFragment source, DialogInterface dialog);
    }

}
