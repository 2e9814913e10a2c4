/*
 * Wizard page where the user picks a server or client role, a host name and a port for a TCP or
 * WebSocket connection. onActivityCreated finds the views in the host activity, fills them from
 * the shared AppConfig session and draws the page. The radio group and the Next button both lead
 * into updateView, which runs validate and then sets the error text and the visibility of the role
 * group and host fields. On a valid Next the values go into the ConnectionSettings object returned
 * by the host's getWizardState. The host is then sent to the SSL page for a WebSocket client, or
 * to the save page otherwise.
 */
package app.wizard.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.config.AppConfig;
import c.d.a.f.editor.ScanActionEditor;
import app.wizard.base.ActionModeListener;
import app.common.AppUtils;
import app.log.Logger;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.wizard.WizardActivity;

import java.util.Locale;

public class SettingsFragment extends Fragment implements ActionModeListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    public RadioGroup serverClientGroup;
    public TextView hostNameLabel;
    public EditText hostNameField;
    public EditText portField;
    public Button nextButton;

    public TextView descriptionText;
    public TextView errorText;

    /**
     * Marker type for the host activity; it adds nothing to the WizardHost methods it inherits.
     */
    public interface SettingsListener extends WizardHost {

    }

    public static final Logger log = WizardActivity.LOG;

    public SettingsListener listener = null;
    public AppConfig app = null;
    /**
     * Set by validate: null when the input passes, otherwise the error string that updateView
     * shows.
     */
    public String errorMessage = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    @Override
    public void onAttach(Activity activity) {
        // Both overloads are kept because older platform versions call only onAttach(Activity). On
        // newer versions, onAttach(Context) calls this overload itself for an activity host, so
        // attachListener can run twice with the same activity.
        super.onAttach(activity);
        attachListener(activity);
    }

    public final void attachListener(Context activity) {
        // Fails fast with a RuntimeException if the host does not implement SettingsListener,
        // because the later steps all call the listener.
        if (activity instanceof SettingsListener) {
            listener = (SettingsListener) activity;
            log.trace("onAttach: listener attached %s", listener);
        } else {
            throw new RuntimeException(String.format(
                    "Internal Error: %s must implement OnFragmentInteractionListener",
                    activity.toString()));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared on detach so no callback reaches an activity the fragment has left. updateView
        // checks for this null.
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Shared AppConfig singleton; onActivityCreated reads the session from it.
        app = AppConfig.getInstance();

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wizard__settings, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.getActivity();
        Activity hostActivity = this.getActivity();
        RelativeLayout thisLayout = (RelativeLayout) hostActivity.findViewById(R.id.fragment_wizard__settings_layoutSettings);

        descriptionText = (TextView) hostActivity.findViewById(R.id.fragment_wizard__settings_tvDescriptionTCPWebSocket);
        errorText = (TextView) hostActivity.findViewById(R.id.fragment_wizard__settings_tvErrorMsgSettings);

        serverClientGroup = (RadioGroup) hostActivity.findViewById(R.id.fragment_wizard__settings_rgServerClient);
        // The listener is registered before the initial check below, so restoring the stored role
        // can run updateView through onCheckedChanged. Every view field is assigned before that
        // call.
        serverClientGroup.setOnCheckedChangeListener(this);

        hostNameLabel = (TextView) hostActivity.findViewById(R.id.fragment_wizard__settings_tvHostName);
        hostNameField = (EditText) hostActivity.findViewById(R.id.fragment_wizard__settings_edHostName);
        portField = (EditText) hostActivity.findViewById(R.id.fragment_wizard__settings_edPort);

        nextButton = (Button) hostActivity.findViewById(R.id.fragment_wizard__settings_btSettingsNext);
        nextButton.setOnClickListener(this);

        ScanActionEditor session = app.getSession();

        // isServerSelected treats the first child of the group as server, so rbServer must stay
        // the first child in the layout.
        serverClientGroup.check(session.item.datasourceType.isServer()
                ? R.id.fragment_wizard__settings_rbServer
                : R.id.fragment_wizard__settings_rbClient);

        hostNameField
                .setText(session.getText());

        int sessionPort = session.getValue();
        // A session port outside 1 to 65535, such as 0, leaves the field with its layout text.
        // Locale.US keeps the digits ASCII.
        if ( ConnectionSettings.isValidPort(sessionPort)) {
            portField.setText(String
                    .format(Locale.US, "%d", sessionPort));
        }

        // false means empty fields are not flagged on first display; only a failed Next passes
        // true.
        updateView(false);
    }


    @Override
    public boolean handleBack() {
        return true;
    }

    public final void updateView(boolean highlightErrors) {

        // The flag is inverted on purpose: highlighting errors means empty fields count as
        // invalid.
        validate(!highlightErrors);

        boolean hasError = errorMessage != null && !errorMessage.isEmpty();

        errorText.setText(hasError ? errorMessage : "");
        errorText.setVisibility(hasError ? View.VISIBLE : View.GONE);

        ConnectionSettings.ConnectionType connectionType = listener.getWizardState().connectionType;
        descriptionText.setText(
                connectionType == ConnectionSettings.ConnectionType.TCP
                        ? getString(R.string.fragment_wizard__settings_tvDescription_text_tcp)
                        : connectionType == ConnectionSettings.ConnectionType.WEB_SOCKETS
                        ? getString(R.string.fragment_wizard__settings_tvDescription_text_websocket)
                        : "");

        if (this.listener == null) {
            log.fine("ChooseActionFragment: Listener not initialized!");
            return;
        }

        ConnectionSettings.ConnectionType currentType = this.listener.getWizardState().connectionType;
        // The role group and the host name apply only to TCP and WebSocket; for any other
        // connection type all of them are hidden.
        boolean showGroup = currentType == ConnectionSettings.ConnectionType.TCP
                || currentType == ConnectionSettings.ConnectionType.WEB_SOCKETS;

        boolean isServer = this.isServerSelected();

        // A server listens, so only a client needs a host name to connect to.
        boolean showHostNameLabel = showGroup && !isServer;
        boolean showHostNameField = showGroup && !isServer;

        serverClientGroup.setVisibility(showGroup ? View.VISIBLE : View.GONE);

        hostNameLabel.setVisibility(showHostNameLabel ? View.VISIBLE : View.GONE);
        hostNameField.setVisibility(showHostNameField ? View.VISIBLE : View.GONE);

    }

    /**
     * An empty host name fails only for a client, and only when empty fields are not ignored. The
     * port must also end up in 1 to 65535 after parsing; for example "80" passes and "70000"
     * fails. On failure the shared error string is set, and on success it is cleared.
     */
    public final boolean validate(boolean ignoreEmptyField) {
        boolean result = true;

        String portText = portField.getText().toString();
        int port = AppUtils.parseIntegerOr(portText, 0);

        String hostNameText = hostNameField.getText().toString();

        if ((!ignoreEmptyField && portText.isEmpty())
                || !ConnectionSettings.isValidPort(port)) {
            result = false;
        }

        if (!this.isServerSelected()
                && (!ignoreEmptyField && hostNameText.isEmpty())) {
            result = false;
        }

        if (!result) {
            errorMessage = getString(R.string.fragment_wizard__settings_tvErrorMsg_text_error);
        } else {
            errorMessage = null;
        }

        return result;
    }

    /**
     * Index 0 (the first radio button) counts as server. So does -1, which indexOfChild returns
     * when the looked-up view is not a child of the group, as when nothing is checked and
     * findViewById gets no id.
     */
    public final boolean isServerSelected() {
        boolean result;
        int indexOfCheckedId = serverClientGroup
                .indexOfChild(
                        this.getActivity()
                                .findViewById(
                                        serverClientGroup.getCheckedRadioButtonId()));

        result = indexOfCheckedId <= 0;

        return result;
    }

    @Override
    public void onClick(View view) {
        if (view == this.nextButton) {
            if (this.validate(false)) {
                ConnectionSettings settings = this.listener.getWizardState();

                // Writes straight into the shared wizard state that later pages read. The host
                // name is stored even in server mode, where its field was hidden.
                settings.serverMode = this.isServerSelected();
                settings.hostName = hostNameField.getText().toString();
                // validate(false) passed just before, so this parse yields a port between 1 and
                // 65535.
                settings.port = AppUtils.parseIntegerOr(portField.getText().toString(), 0);

                // Only a WebSocket client gets the SSL page. A server, or any connection that is
                // not WebSocket, goes straight to saving.
                if (isServerSelected()
                        || settings.connectionType != ConnectionSettings.ConnectionType.WEB_SOCKETS) {
                    listener.goToStep(WizardActivity.WizardPage.SAVE);
                } else {
                    listener.goToStep(WizardActivity.WizardPage.SSL);
                }
            } else {
                // true makes empty fields count as errors, so the message appears.
                this.updateView(true);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int ignored) {
        // Only the role change matters for visibility, so the new checked id is not used.
        updateView(false);
    }
}
