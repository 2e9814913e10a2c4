package app.connections.list;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.wizard.base.ActionModeListener;
import app.connections.list.SavedState.SessionState;
import app.log.Logger;
import app.ui.setup.loader.AsyncListLoader;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.wizard.WizardActivity;

import java.util.List;

/**
 * The fragment implements the list view to show available connections with their status.
 */
public class ConnectionsFragment extends Fragment
                implements ActionModeListener, ConnectionManager2.ConnectionManagerListener,
                    LoaderManager.LoaderCallbacks, View.OnClickListener,
                        AddInListAdapter.OnAddInClickListener, DisconnectDialogFragment.DisconnectListener
{
    /** LOGger for this class: */
    public static final Logger LOG = ConnectionManager.log;

    /** Listener to communicate with the parent activity. */
    public interface FragmentInteractionListener extends ConnectionStateHost {
        // just to aggregate the listener interfaces
    }

    /** The listener implementation for this fragment */
    public FragmentInteractionListener listener = null;

    /** The adapter to add the list items to the view */
    public AddInListAdapter adapter = null;

    /** The object to manage all communication and state with the connection server */
    public ConnectionManager2 connectionManager = null;

    /** the list layout */
    public RelativeLayout listLayout;

    /** the waiting layout */
    public LinearLayout waitLayout;

    /** the connections layout */
    public LinearLayout connectionsLayout;

    /** the list display if data available */
    public ListView listView;

    /** display text if no data available */
    public TextView emptyText;

    /** display error text */
    public TextView errorText;

    /** the "new" button */
    public Button newButton;

    /** the "refresh" button */
    public Button refreshButton;

    /** the wait text view displays the general state */
    public TextView waitText;

    /**
     * Platforms from API 23 call this overload; the Activity overload below covers older ones.
     * Both can run on one attach, and attachListener only reassigns the same host, so the repeat
     * is harmless.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }


    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachListener(activity);
    }


    /**
     * Attaches the listener.
     *
     * @param context    the context that must implement the {@link FragmentInteractionListener}
     */
    public final void attachListener(Context context)
    {
        // The host activity must implement FragmentInteractionListener. Every later call that goes
        // through listener, such as onResume, refresh and onStateChanged, dereferences it without
        // a null check, so failing fast here stops a later NullPointerException.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener)context;
            LOG.trace("onAttach: listener attached %s", listener);
        } else {
            throw new RuntimeException(
                String.format("Internal Error: %s must implement OnFragmentInteractionListener", context.toString()));
        }
    }


    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_connections__list, container, false);
    }


    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        getActivity();

        final Activity activity = getActivity();
        // Views are found through the activity, not the fragment's own view, so these ids must be
        // unique in the activity's whole layout.
        listLayout = (RelativeLayout)activity.findViewById(R.id.fragment_connections__list_layList);
        waitLayout = (LinearLayout)activity.findViewById(R.id.fragment_connections__list_layWait);
        
        connectionsLayout = (LinearLayout)activity.findViewById(R.id.fragment_connections__list_llConnections);
        listView = (ListView)activity.findViewById(R.id.fragment_connections__list_lvConnections);
        adapter = new AddInListAdapter(getActivity(), this);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        emptyText = (TextView)activity.findViewById(R.id.fragment_connections__list_tvListEmpty);
        errorText = (TextView)activity.findViewById(R.id.fragment_connections__list_tvError);

        newButton = (Button) activity.findViewById(R.id.fragment_connections__list_btNew);
        newButton.setOnClickListener(this);
        refreshButton = (Button) activity.findViewById(R.id.fragment_connections__list_btRefresh);
        refreshButton.setOnClickListener(this);

        ProgressBar progressBar = (ProgressBar)activity.findViewById(R.id.fragment_connections__list_progress);

        waitText = (TextView) activity.findViewById(R.id.fragment_connections__list_tvWait);

        // refresh(true) needs waitText and errorText to be assigned already, so it has to stay the
        // last step here.
        refresh(true);
    }


    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // The assignment resets the shared saved state to NOT_INIT and passes that same value to
        // onStateChanged. NOT_INIT has no case there, so the call only logs. The reset still
        // matters: setConnectionState only notifies on a change, and resetting makes the next real
        // state count as new.
        onStateChanged(listener.getSavedState().sessionState = SessionState.NOT_INIT);

        // The manager is kept across pause and resume, and only its listener and receiver
        // attachment are renewed each time.
        if (null == connectionManager) {
            connectionManager = new ConnectionManager2(getActivity(), listener.getSavedState());
        }
        connectionManager.listener = this;
        // On the first call after a pause, the manager is not yet an active listener, so this
        // query only attaches it. The real query is sent later, when the service reports a
        // disconnect while the request is still pending.
        connectionManager.startConnectionsQuery();
    }


    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onPause()
     */
    @Override
    public void onPause()
    {
        // The listener is cleared before shutdown so that a callback arriving late cannot touch
        // views after the fragment is paused.
        super.onPause();
        if (null != connectionManager) {
            connectionManager.listener = null;
            connectionManager.shutdown();
        }
    }


    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onDetach()
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }


    /**
     * Updates which layer is visible.
     */
    public final void updateVisibility()
    {
        int listVisibility  =View.GONE;
        int waitVisibility  =View.GONE;
        int errorVisibility =View.GONE;
        int emptyVisibility =View.GONE;
        int connectionsVisibility =View.GONE;

        // Without a host, the list and the empty text are shown as a fallback. The adapter and
        // saved state are not touched in this case.
        if (null == listener) {
            listVisibility = View.VISIBLE;
            emptyVisibility = View.VISIBLE;
            LOG.fine("ChooseActionFragment: Listener not initialized!");
        }
        else {
            // The saved flag "visible" means the waiting layer is shown, which makes it the
            // inverse of the list layer.
            boolean bShowLayoutWait = listener.getSavedState().visible;
            LOG.warn("bShowLayoutWait=%s", bShowLayoutWait);

            listVisibility = bShowLayoutWait ? View.GONE : View.VISIBLE;
            waitVisibility = bShowLayoutWait ? View.VISIBLE : View.GONE;
            // The error text is driven by selectedAddInName, which setConnectionState fills with
            // the last status or error message. Any non-empty message shows the error and hides
            // the connections.
            boolean showError = !TextUtils.isEmpty((listener.getSavedState().selectedAddInName));
            errorVisibility = showError ? View.VISIBLE : View.GONE;

            // show empty label if no error and empty adapter and not show "waiting" layer
            boolean showEmpty = !showError && adapter.getCount() == 0 && !bShowLayoutWait;
            emptyVisibility = showEmpty ? View.VISIBLE : View.GONE;

            // connections visibility is invers to error and empty visibility
            boolean showConnections = !showError && !showEmpty;
            connectionsVisibility = showConnections ? View.VISIBLE : View.GONE;
        }

        listLayout.setVisibility(listVisibility);
        waitLayout.setVisibility(waitVisibility);
        emptyText.setVisibility(emptyVisibility);
        errorText.setVisibility(errorVisibility);
        connectionsLayout.setVisibility(connectionsVisibility);
}


    /**
     * Updates statical displayed data and restarts the loader if requested.
     *
     * @param restartLoader     true if the loader should be called
     */
    public void refresh(boolean restartLoader)
    {
        // Loader id 0 is the only loader in this fragment. Restarting it throws away the old
        // result and reloads the add-ins from the registry.
        if (restartLoader) getLoaderManager().restartLoader(0, null, this);

        waitText.setText(listener.getSavedState().statusText);
        errorText.setText(listener.getSavedState().selectedAddInName);
        updateVisibility();
    }


    public boolean isActionModeAllowed()
    {
        return true;
    }


    /** Back leaves the list. */
    @Override
    public boolean handleBack()
    {
        return true;
    }


    @Override
    public Loader<List<AddIn>> onCreateLoader(int id, Bundle args)
    {
        // When there is no host, the loader gets a null registry, and load() would then fail.
        return new ConnectionsLoader(getActivity(), null == listener ? null : listener.getSavedState());
    }


    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        // The callbacks are raw types, so the result from ConnectionsLoader is cast back to
        // List<AddIn> here.
        List<AddIn> list = (List<AddIn>)data;

        if (null != adapter) {
            adapter.setAddInList(list);
            adapter.notifyDataSetChanged();
            updateVisibility();
        }
    }


    @Override
    public void onLoaderReset(Loader loader)
    {
        if (null != adapter) {
            adapter.clear();
        }
    }


    @Override
    public void onClick(View view)
    {
        // Clicks are ignored once the fragment is detached. The refresh button also assumes
        // onResume has already created connectionManager.
        if (null != listener) {
            if (view == refreshButton) {
                connectionManager.startConnectionsQuery();
            }
            else if (view == newButton) {
                WizardActivity.startWizard(this, null);
            }
        }
    }


    /**
     * Method calling when clicking on add-in in list.
     * (implements the {@link AddInListAdapter.OnAddInClickListener}).
     */
    @Override
    public void showDisconnectDialog(AddIn addIn)
    {
        DialogFragment dialog = new DisconnectDialogFragment();

        Bundle bundle = new Bundle();
        // The add-in id is stored in the arguments so that onDisconnectConfirmed can read it back.
        // The arguments survive the dialog being recreated, while a field would not.
        bundle.putString(DisconnectDialogFragment.ARG_ADDIN_ID, addIn.addInId);
        bundle.putString(DisconnectDialogFragment.ARG_ADDIN_NAME, addIn.name);
        dialog.setArguments(bundle);
        dialog.show(getFragmentManager(), "disconnect");
    }


    /**
     * Called by the connection manager if the session state changes.
     *
     * @param eState    the new state
     */
    public void onStateChanged(SessionState eState)
    {
        app.connections.list.SavedState connectionState = listener.getSavedState();

        LOG.warn("### STATE CHANGED: %s", eState);

        // Only these states change the view. Every other state, including NOT_INIT, STARTED,
        // DATA_SENT and ERROR, falls through without updating it.
        switch (eState) {

            case PREPARE_CONNECTION:
                connectionState.visible = true;
                connectionState.statusText = getString(R.string.fragment_connections__list_tvWait_text_sending);
                refresh(false);
                break;

            case STARTING:
                connectionState.visible = true;
                connectionState.statusText = getString(R.string.fragment_connections__list_tvWait_text_connecting);
                refresh(false);
                break;

            // A closed session hides the waiting layer and reloads the list, because the registry
            // may have changed.
            case CLOSED:
                connectionState.visible = false;
                refresh(true);
                break;
        }
    }


    /**
     * Called by the connection manager with the message for the current state.
     *
     * @param sMessage      the message to display
     */
    public void onError(String sMessage)
    {
        // The manager calls this on every state update, and passes null or an empty message when
        // there is no error. Only a real message hides the waiting layer and reloads.
        if (!TextUtils.isEmpty(sMessage)) {
            LOG.warn("### ERROR: %s", sMessage);
            listener.getSavedState().visible = false;
            refresh(true);
        }
    }


    /**
     * Called if the disconnect dialog was canceled.
     */
    public void onDisconnectCancelled(DialogFragment dialog, DialogInterface dialogInterface)
    {
        // currently nothing to do here
    }


    /**
     * Called if a button of the disconnect dialog was clicked.
     */
    public void onDisconnectConfirmed(DialogFragment dialog, DialogInterface dialogInterface, int iID)
    {
        if (dialog instanceof DisconnectDialogFragment) {
            switch (iID) {
                // Only the positive button reaches startDisconnect. Its block then falls into the
                // negative case, which just breaks.
                case DialogInterface.BUTTON_POSITIVE: //$FALL-THROUGH$
                {
                    DisconnectDialogFragment finishDialog = (DisconnectDialogFragment)dialog;
                    // The id comes from the arguments set in showDisconnectDialog.
                    String sAddInId = finishDialog.getArguments().getString(DisconnectDialogFragment.ARG_ADDIN_ID);
                    connectionManager.startDisconnect(sAddInId);
                }

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        } // else do nothing
    }



    /**
     * Internal class to load all add-in list entries.
     */
    public static class ConnectionsLoader extends AsyncListLoader<AddIn>
    {
        /** the link to the add-in registry: */
        public AddInRegistry registry;


        public ConnectionsLoader(Context context, app.connections.list.SavedState state)
        {
            super(context);

            // A null state leaves the registry null.
            this.registry = null == state ? null : state.registry;
        }

        @Override
        public List<AddIn> load()
        {
            // This runs on the loader's background thread.
            final List<AddIn> addInList = registry.getAddIns(true);
            
             return addInList;
        }
    } // ConnectionsLoader
}
