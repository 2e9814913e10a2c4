/*
 * Wizard page for the SSL options: whether to use SSL, whether to use a custom keystore, and where
 * that keystore is. onActivityCreated finds the views in the host activity, fills them from the
 * session's state or from resource defaults, and draws the page. A change to either switch redraws
 * the page through updateView. Next checks that a keystore path is given when both switches are
 * on, then writes the three values into the listener's ConnectionSettings and moves to the save
 * page.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.config.AppConfig;
import c.d.a.f.editor.ScanActionEditor;
import app.wizard.base.ActionModeListener;
import app.common.AppUtils;
import app.log.Logger;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.wizard.WizardActivity;

public class SslFragment extends Fragment implements ActionModeListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    public Switch sslSwitch;
    public Switch customKeystoreSwitch;
    public EditText keystoreLocationField;
    public Button nextButton;

    public TextView keystoreLabel;
    public TextView errorText;

    /**
     * Set only by onClick when the keystore path is missing. updateView shows it whenever it is
     * non-empty.
     */
    public String errorMessage = null;

    /**
     * Marker type for the host activity; it adds nothing to WizardHost.
     */
    public interface SslListener extends WizardHost {
    }

    public static final Logger log = WizardActivity.LOG;

    public SslListener listener = null;
    public AppConfig app = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // As in SettingsFragment, onAttach(Context) calls this overload for an activity host, so
        // attachListener can run twice in one attach.
        attachListener(activity);
    }

    public final void attachListener(Context activity) {
        // Throws if the host does not implement SslListener, so a wrongly hosted page fails at
        // attach rather than on Next.
        if (activity instanceof SslListener) {
            listener = (SslListener) activity;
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

        // updateView checks this null to skip the visibility logic once the page is detached.
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        app = AppConfig.getInstance();

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wizard__ssl, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.getActivity();
        Activity hostActivity = this.getActivity();
        RelativeLayout thisLayout = (RelativeLayout) hostActivity.findViewById(R.id.fragment_wizard__ssl_layoutSslSettings);

        ((TextView) hostActivity.findViewById(R.id.fragment_wizard__ssl_tvSSLDescription))
                .setText(AppUtils.fromHtml(getString(R.string.fragment_wizard__ssl_tvSSLDescription_text)));

        sslSwitch = (Switch) hostActivity.findViewById(R.id.fragment_wizard__ssl_switchUseSSL);
        // Both switch listeners are set before the switches are preset below, so those setChecked
        // calls can run updateView. Every view that updateView touches is assigned before then.
        sslSwitch.setOnCheckedChangeListener(this);

        customKeystoreSwitch = (Switch) hostActivity.findViewById(R.id.fragment_wizard__ssl_switchUseCustomKeystore);
        customKeystoreSwitch.setOnCheckedChangeListener(this);

        keystoreLabel = (TextView) hostActivity.findViewById(R.id.fragment_wizard__ssl_tvCustomKeystoreLocation);
        keystoreLocationField = (EditText) hostActivity.findViewById(R.id.fragment_wizard__ssl_edCustomKeystoreLocation);

        nextButton = (Button) hostActivity.findViewById(R.id.fragment_wizard__ssl_btSSLNext);
        nextButton.setOnClickListener(this);

        errorText = (TextView) hostActivity.findViewById(R.id.fragment_wizard__ssl_tvErrorMsg_ssl);

        ScanActionEditor session = app.getSession();

        // With no session state, both switches start off and the keystore path falls back to the
        // resource default, the same one ConnectionSettings uses.
        sslSwitch.setChecked(session.getState() != null
                && session.getState().sslEnabled);
        customKeystoreSwitch.setChecked(session.getState() != null
                && session.getState().keystoreEnabled);

        keystoreLocationField
                .setText(session.getState() == null
                        ? session.config.preferences.context.getResources().getString(R.string.bluescanner_preferences_CUSTOM_KEYSTORE_LOCATION)
                        : session.getState().getKeystoreFile());

        updateView();
    }

    @Override
    public boolean handleBack() {
        return true;
    }

    public final void updateView() {
        boolean hasError = errorMessage != null && !errorMessage.isEmpty();

        errorText.setText(hasError ? errorMessage : "");
        errorText.setVisibility(hasError ? View.VISIBLE : View.GONE);

        if (this.listener == null) {
            log.fine("ChooseActionFragment: Listener not initialized!");
            return;
        }

        // The keystore switch and the keystore label follow the SSL switch, while the path field
        // needs both switches on.
        boolean useSSL = sslSwitch.isChecked();
        boolean showCustomKeystoreCheckbox = useSSL;

        customKeystoreSwitch.setVisibility(showCustomKeystoreCheckbox ? View.VISIBLE : View.GONE);
        keystoreLabel.setVisibility(showCustomKeystoreCheckbox ? View.VISIBLE : View.GONE);

        boolean showCustomKeystoreField = customKeystoreSwitch.isChecked() && showCustomKeystoreCheckbox;

        keystoreLocationField.setVisibility(showCustomKeystoreField ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view == this.nextButton) {
            // A blank or whitespace-only path blocks Next only while the field is shown,
            // that is while SSL and the custom keystore switch are both on.
            boolean missingCertFile = sslSwitch.isChecked() && customKeystoreSwitch.isChecked()
                    && keystoreLocationField.getText().toString().trim().length() == 0;

            if (missingCertFile) {
                errorMessage = getString(R.string.fragment_wizard__ssl_tvErrorMsg_text_error);
            }

            boolean validData = !missingCertFile;

            if (validData) {
                ConnectionSettings settings = this.listener.getWizardState();

                settings.useSsl = sslSwitch.isChecked();
                settings.useCustomKeystore = customKeystoreSwitch.isChecked();
                // Stored as typed and untrimmed, and kept even when a switch is off.
                settings.keystoreLocation = keystoreLocationField.getText().toString();

                // This is the last settings step; SSL always continues to the save page.
                this.listener.goToStep(WizardActivity.WizardPage.SAVE);
            } else {
                this.updateView();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Either switch can change which keystore views are shown, so both lead to a redraw.
        updateView();
    }
}
