/*
 * Lets the user pick a server option from a spinner and, for the custom option, type a host name
 * and port, then commit the choice or cancel. All values live in a HostState owned by the hosting
 * activity, which must implement HostFragmentListener. View callbacks write user input into that
 * state, while syncViews and updateEnabledState copy the state back into the views. Attaching
 * binds the listener, onCreateView inflates the layout and onActivityCreated finds the views,
 * feeds the spinner from the state's options and syncs. OK validates the state, stores host and
 * port in the settings session and shows a ServerChangedDialog.
 */
package app.host.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.common.AppUtils;
import app.config.AppConfig;
import app.log.Logger;
import app.scan.dialog.ServerChangedDialog;
import app.ui.setup.loader.TextChangeListener;
import app.ui.setup.loader.TextChangeWatcher;
import c.d.a.f.editor.ScanActionEditor;
import app.host.settings.ServerOptionList.ServerType;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.preference.host.HostActivity;

import java.util.Locale;

public class HostFragment extends Fragment
    implements View.OnClickListener
             , TextChangeListener
             , AdapterView.OnItemSelectedListener
{
    // TYPES
    public interface HostFragmentListener extends HostStateProvider
    {
        /**
         * Called by onClick when the Cancel button is pressed; what follows is up to the
         * implementing activity.
         */
        void finishHost();
    }

    // CONSTANTS
    public static final Logger LOG = HostActivity.LOG;

    // FIELDS

    public ServerOptionAdapter hostAdapter;

    public Spinner hostSpinner;

    public TextView hostNameLabel;
    public EditText hostNameEdit;

    public TextView portLabel;
    public EditText portEdit;

    public Button okButton;
    public Button cancelButton;

    public TextView errorText;

    /**
     * Assigned by attachListener during onAttach and cleared in onDetach; the click, text and
     * update handlers return early or show a disabled screen when it is null.
     */
    public HostFragmentListener listener;

    /** App settings holder */
    public AppConfig settings;

    // CONSTRUCTORS

    public HostFragment()
    {
        super();
        listener = null;
        settings = AppConfig.getInstance();
    }

    // PUBLIC METHODS

    /**
     * Update enabled state of all controls.
     */
    public final void updateEnabledState()
    {
        final HostStateProvider provider = listener;

        // Without a listener there is no state to show, so every input and both buttons are
        // disabled and a fixed message is shown instead.
        if (provider == null)
        {
            errorText.setText(R.string.fragment_host_error_listener_not_initialized);

            hostSpinner.setEnabled(false);

            hostNameEdit.setEnabled(false);
            portEdit.setEnabled(false);

            okButton.setEnabled(false);
            cancelButton.setEnabled(false);

            LOG.fine("ChooseActionFragment: Listener not initialized!");
        }
        else
        {
            final HostState state = provider.getState();

            final boolean isCustom = state.type == ServerType.CUSTOM;

            // Non-custom types count as valid here. A custom type needs a non-empty host and a
            // positive port, so host "scanner" with port -1 leaves OK disabled. Port 70000 passes
            // this check and is rejected later by onClick's 1 to 65535 range.
            boolean            isValid = true;
            if (isCustom)
            {
                isValid = !TextUtils.isEmpty(state.host) && (state.port > 0);
            }

            // set error
            final String      error = state.error;
            // A null or empty error hides the view with GONE, so it takes no layout space.
            if (TextUtils.isEmpty(error))
            {
                errorText.setVisibility(View.GONE);
                errorText.setText("");
            }
            else
            {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(error);
            }

            // enable or disable host name
            hostNameLabel.setEnabled(isCustom);
            hostNameEdit.setEnabled(isCustom);

            // enable or disable port
            portLabel.setEnabled(isCustom);
            portEdit.setEnabled(isCustom);

            // set focusability
            hostNameEdit.setFocusableInTouchMode(isCustom);
            // Focusability is set in both directions, so fields made non-focusable for a preset
            // option can take focus again once CUSTOM is selected.
            hostNameEdit.setFocusable(isCustom);

            portEdit.setFocusableInTouchMode(isCustom);
            portEdit.setFocusable(isCustom);

            // disable OK button for a custom host with empty host name or invalid port.
            okButton.setEnabled(isValid);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up through the activity rather than through the fragment's own view.
        // This runs after onAttach, so listener is already set here.
        final Activity activity = getActivity();

        final TextView description = (TextView) activity.findViewById(R.id.fragment_host_tvDescription);
        description.setText(AppUtils.fromHtml(activity.getString(R.string.fragment_host_tvDescription_text)));

        // HOST'S OPTIONS
        hostSpinner = (Spinner) activity.findViewById(R.id.fragment_host_spinHost);
        hostAdapter = new ServerOptionAdapter(activity);
        // The adapter shares the state's option list object, so onItemSelected and syncViews index
        // the same list the spinner shows.
        hostAdapter.options = listener.getState().options;
        hostAdapter.notifyDataSetChanged();
        hostSpinner.setAdapter(hostAdapter);
        hostSpinner.setOnItemSelectedListener(this);

        // HOST'S NAME STUFF
        hostNameLabel = (TextView) activity.findViewById(R.id.fragment_host_tvHostName);
        hostNameEdit = (EditText) activity.findViewById(R.id.fragment_host_edHostName);
        // Both edit fields report to this fragment, and onAfterTextChanged tells them apart by the
        // TextView it receives.
        hostNameEdit.addTextChangedListener(new TextChangeWatcher(hostNameEdit, this));

        // HOST'S PORT STUFF
        portLabel = (TextView) activity.findViewById(R.id.fragment_host_tvPort);
        portEdit = (EditText) activity.findViewById(R.id.fragment_host_edPort);
        portEdit.addTextChangedListener(new TextChangeWatcher(portEdit, this));

        // OK BUTTON
        okButton = (Button) activity.findViewById(R.id.fragment_host_btOk);
        okButton.setOnClickListener(this);

        // CANCEL BUTTON
        cancelButton = (Button) activity.findViewById(R.id.fragment_host_btCancel);
        cancelButton.setOnClickListener(this);

        errorText = (TextView) activity.findViewById(R.id.fragment_host_tvError);

        // Copies the current state into the newly found views and sets their enabled state.
        syncViews();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Depending on platform level, this overload, the Activity overload or both run.
        // attachListener only assigns the field, so running both leaves the same listener.
        attachListener(context);
    }

    @Override
    public void onClick(View view)
    {
        final HostFragmentListener listener = this.listener;

        if (listener == null)
        {
            return;
        }

        if (view == okButton)
        {
            final HostState state = listener.getState();

            boolean isValid = true;

            // Clears any earlier error before validating, so a passing check leaves no stale
            // message behind.
            state.error = null;

            // For example, CUSTOM with host "h" and port 0 fails with the invalid-port message,
            // while an empty host reports the invalid-host message whatever the port.
            switch(state.type)
            {
                case DEFAULT:
                {
                    break;
                }

                case CUSTOM:
                {
                    if (!TextUtils.isEmpty(state.host))
                    {
                        if (!(state.port >= 1 && state.port <= 65535))
                        {
                            state.error = state.context.getString(R.string.fragment_host_error_invalid_port);
                            isValid = false;
                        }
                    }
                    else
                    {
                        state.error = state.context.getString(R.string.fragment_host_error_invalid_host);
                        isValid = false;
                    }

                    break;
                }

                case INVALID:
                {
                    state.error = "Internal Error: Invalid host type";
                    isValid = false;
                    break;
                }
            }

            if (isValid)
            {
                // The chosen values go into the session editor of the state's settings. DEFAULT
                // takes them from the first DEFAULT option in the list, and CUSTOM takes them from
                // the user's fields.
                final ScanActionEditor hostSettings = state.getSettings().getSession();

                final ServerOption     server = state.options.findOption(state.type);

                switch(state.type)
                {
                    case DEFAULT:
                    {
                        hostSettings.setText(server.host);
                        hostSettings.setValue(server.port);
                        break;
                    }

                    case CUSTOM:
                    {
                        hostSettings.setText(state.host);
                        hostSettings.setValue(state.port);
                        break;
                    }

                    case INVALID:
                    {
                        break;
                    }
                }

                // The dialog reads the session through this fragment's own settings field; both
                // that field and the state's settings come from AppConfig.getInstance().
                final ScanActionEditor session = settings.getSession();

                ServerChangedDialog.newInstance(session.getText(),
                                                session.getValue(),
                                                true)
                                   .show(getFragmentManager(), "server_changed");
            }
            else
            {
                // On failure, only the error stored on the state changes, and updateEnabledState
                // displays it.
                updateEnabledState();
            }
        }
        else if (view == cancelButton)
        {
            listener.finishHost();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_host, container, false);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // With the listener cleared, the null-checking handlers do nothing until the fragment is
        // attached again.
        listener = null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        attachListener(activity);
    }

    // Observer
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Get selected option
        ServerOption selected = null;
        // An out-of-range position yields null from getOption, and the state's type is then left
        // unchanged.
        final ServerOptionList options = hostAdapter.options;
        if (options != null)
        {
            selected = options.getOption(position);
        }

        if (selected != null)
        {
            // setType also copies the option's preset host and port into the state when the option
            // has a host. Choosing DEFAULT therefore overwrites the fields, while CUSTOM, whose
            // host is null, keeps what the user typed.
            listener.getState().setType(selected.type);
        }

        syncViews();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        // syncViews finds no option of type INVALID, so the spinner is not moved. OK stays enabled
        // because only CUSTOM is checked, and pressing it reports the internal-error message.
        listener.getState().setType(ServerType.INVALID);
        syncViews();
    }

    @Override
    public void onBeforeTextChanged(TextView textView, CharSequence s, int start, int count, int after)
    {
        // Nothing
    }

    @Override
    public void onTextChanged(TextView textView, CharSequence s, int start, int before, int count)
    {
        // Nothing
    }

    @Override
    public void onAfterTextChanged(TextView textView, Editable editable)
    {
        final HostStateProvider holder = listener;

        boolean isChanged = true;

        if (holder != null)
        {
            final HostState state = holder.getState();

            if (textView == hostNameEdit)
            {
                state.host = editable.toString();
            }
            else if (textView == portEdit)
            {
                // Text that parseIntegerOr cannot read becomes -1, which both updateEnabledState
                // and onClick reject for CUSTOM.
                state.port = AppUtils.parseIntegerOr(editable.toString(), -1);
            }
            else
            {
                // A TextView other than the two fields changes nothing, so the refresh is skipped.
                // With no listener, isChanged stays true and the disabled screen is redrawn.
                isChanged = false;
            }
        }

        if (isChanged)
        {
            updateEnabledState();
        }
    }

    /**
     * Update views.
     */
    public final void syncViews()
    {
        final HostStateProvider holder = listener;

        if (holder != null)
        {
            final HostState state = holder.getState();

            // select host option
            final ServerOptionList options = hostAdapter.options;
            // -1 means no option of the state's type was found.
            int selection = -1;
            if (options != null)
            {
                for (int index = 0; index < options.options.size(); index++)
                {
                    if (options.options.get(index).type == state.type)
                    {
                        selection = index;
                        break;
                    }
                }
            }

            // With no match, for example for INVALID, the spinner keeps its current selection. The
            // same selection is not set again, since that reports the selection back here.
            if (selection >= 0 && selection != hostSpinner.getSelectedItemPosition())
            {
                hostSpinner.setSelection(selection);
            }

            // set host on text view
            hostNameEdit.setText(state.host);

            // set port on text view
            final String portText = String.format(Locale.getDefault(), "%d", state.port);

            portEdit.setText(portText);
        }

        // Runs even without a listener, so the views still end up disabled with the error message.
        updateEnabledState();
    }

    // PRIVATE METHODS

    public final void attachListener(Context context)
    {
        // Any host context that does not implement HostFragmentListener fails with a
        // RuntimeException, so the fragment can only live in such an activity.
        if (context instanceof HostFragmentListener)
        {
            listener = (HostFragmentListener) context;

            LOG.trace("onAttach: listener attached %s", listener);
        }
        else
        {
            throw new RuntimeException(String.format("Internal Error: %s must implement OnFragmentInteractionListener",
                                                     context.toString()));
        }
    }
}
