/*
 * Asks the user to confirm disconnecting an add-in whose name and id come from the argument
 * bundle, which must be set before showing, as ConnectionsFragment.showDisconnectDialog does. On
 * attach the dialog finds its listener through the host activity, which must be a
 * ConnectionStateHost whose back handler also implements DisconnectListener; otherwise a
 * RuntimeException is thrown. Both buttons and a cancel are passed to that listener cast to
 * ConnectionsFragment, which starts the disconnect only for the positive button.
 */
package app.connections.list;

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

/**
 * The dialog is shown if user clicks on a add-in to disconnect a running connection.
 */
public class DisconnectDialogFragment extends DialogFragment
{
    /**
     * Listener to communicate with the hosting activity or parent fragment.
     */
    public interface DisconnectListener {
        // just to aggregate listener interfaces
    }

    /**
     * constants to identify the specific values:
     */
    public static final String ARG_ADDIN_NAME = "ARG_ADDIN_NAME";
    /**
     * ConnectionsFragment.onDisconnectConfirmed reads this id back to start the disconnect; the
     * name is only shown in the message.
     */
    public static final String ARG_ADDIN_ID = "ARG_ADDIN_ID";

    /** LOGger for this class: */
    public static final Logger LOG = ConnectionManager.log;

    /** The listener implementation */
    public DisconnectListener listener = null;


    /*
     * (non-Javadoc)
     * @see android.app.DialogFragment#onAttach(android.content.Context)
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The platform's onAttach(Context) also calls onAttach(Activity), so attachListener can
        // run twice; it only reassigns the same listener.
        attachListener(context);
    }

    /*
     * (non-Javadoc)
     * @see android.app.DialogFragment#onAttach(android.app.Activity)
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        attachListener(activity);
    }

    public final void attachListener(Context context) {
        if (context instanceof ConnectionStateHost) {
            // The dialog reaches the list fragment through the activity's back handler, not
            // through the activity itself.
            ActionModeListener listener = ((ConnectionStateHost)context).getBackHandler();

            if(listener instanceof DisconnectListener) {
                // Stored as DisconnectListener, but every button and cancel callback below casts
                // it to ConnectionsFragment.
                this.listener = (DisconnectListener) listener;
                LOG.error("onAttach: listener attached %s", this.listener);
            } else {
                throw new RuntimeException(
                        String.format("Internal Error: %s must implement DialogListener",
                                listener.toString()));
            }
        } else {
            // The host must be a ConnectionStateHost.
            throw new RuntimeException(
                String.format("Internal Error: %s must implement FragmentNavigationListener",
                        context.toString()));
        }
    }


    /*
     * (non-Javadoc)
     * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // configure message box dialog
        builder.setTitle(activity.getString(R.string.dialog_disconnect_title));
        // The add-in name and id fill the string resource's first and second format arguments.
        builder.setMessage(activity.getString(R.string.dialog_disconnect_message,
                                              getArguments().getString(ARG_ADDIN_NAME),
                                              getArguments().getString(ARG_ADDIN_ID)));

        // add command buttons and create dialog
        builder.setPositiveButton(R.string.commons_button_yes, new DialogInterface.OnClickListener() {
            // For a button click, locationInListView holds the button id, here
            // DialogInterface.BUTTON_POSITIVE, which onDisconnectConfirmed switches on.
            @Override
            public void onClick(DialogInterface dialog, int locationInListView)
            {
                ((ConnectionsFragment)listener).onDisconnectConfirmed(DisconnectDialogFragment.this, dialog, locationInListView);
            }

        });

        // The negative button is forwarded too; its id BUTTON_NEGATIVE makes onDisconnectConfirmed
        // do nothing.
        builder.setNegativeButton(activity.getString(R.string.commons_button_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int locationInListView)
            {
                ((ConnectionsFragment)listener).onDisconnectConfirmed(DisconnectDialogFragment.this, dialog, locationInListView);
            }
        });

        return builder.create();
    }


    /*
     * (non-Javadoc)
     * @see android.app.DialogFragment#onCancel(android.content.DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        ((ConnectionsFragment)listener).onDisconnectCancelled(this, dialog);
    }
}
