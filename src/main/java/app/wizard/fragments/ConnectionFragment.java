package app.wizard.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.main.config.AppUtils;
import app.log.Logger;
import app.wizard.base.ActionModeListener;
import app.wizard.fragments.ConnectionSettings.ConnectionType;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.wizard.WizardActivity;
import com.milerio.android.bluescanner.wizard.WizardActivity.WizardPage;

/**
 * A simple {@link Fragment} subclass.
 */
public class ConnectionFragment extends Fragment implements ActionModeListener, OnClickListener {

	/**
	 * Common logger for this package.
	 */
	public final static Logger log = WizardActivity.LOG;

	public ConnectionListener listener = null;

	public TextView descriptionView;

	public Button tcpButton;

	public Button webSocketButton;

	public Button bluetoothButton;

	/**
	 * Attaches a new {@link ConnectionListener} to the fragment.
	 * 
	 * @param owner The owner able to create the {@link ConnectionListener}.
	 * @throws RuntimeException - Thrown if the owner cannot create a {@link ConnectionListener}.
	 */
	public final void attachListener(final Context owner) {
		// Both onAttach overloads route here, so an owner that does not implement
		// ConnectionListener fails at attach time rather than on the first click.
		if (owner instanceof ConnectionListener) {
			this.listener = (ConnectionListener) owner;
			log.trace("onAttach: listener attached %s", this.listener);
		} else {
			throw new RuntimeException(String.format("Internal Error: %s must implement OnFragmentInteractionListener", owner.toString()));
		}
	}

	/*
	 * 
	 * Overridden Android callbacks.
	 * 
	 */

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// We need an activity to find the views on
		Activity activity = getActivity();
		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.fragment_wizard__connection_layoutConnection);
		this.descriptionView = (TextView) activity.findViewById(R.id.fragment_wizard__connection_tvDescriptionConnection);
		this.bluetoothButton = (Button) activity.findViewById(R.id.fragment_wizard__connection_btBluetooth);
		this.bluetoothButton.setOnClickListener(this);
		this.tcpButton = (Button) activity.findViewById(R.id.fragment_wizard__connection_btTcp);
		this.tcpButton.setOnClickListener(this);
		this.webSocketButton = (Button) activity.findViewById(R.id.fragment_wizard__connection_btWebSocket);
		this.webSocketButton.setOnClickListener(this);
		AppUtils.setHtmlText(this.descriptionView, getString(R.string.fragment_wizard__connection_tvDescription_text));
		// The listener is normally set by onAttach before this runs; a null here is only logged.
		if (this.listener == null) {
			log.fine("ChooseActionFragment: Listener not initialized!");
		}
	}

	@Override
	public void onAttach(Context owner) {
		super.onAttach(owner);
		attachListener(owner);
	}

	@Override
	public void onClick(View v) {
		// Every choice writes the connection type into the shared state before navigating, so the
		// next page reads the type just chosen. Bluetooth goes straight to SAVE; TCP and WebSocket
		// first pass through SETTINGS.
		ConnectionSettings wizardState = this.listener.getWizardState();
		if (v == this.bluetoothButton) {
			wizardState.connectionType = ConnectionType.BLUETOOTH;
			this.listener.goToStep(WizardPage.SAVE);
		} else if (v == this.tcpButton) {
			wizardState.connectionType = ConnectionType.TCP;
			this.listener.goToStep(WizardPage.SETTINGS);
		} else if (v == this.webSocketButton) {
			wizardState.connectionType = ConnectionType.WEB_SOCKETS;
			this.listener.goToStep(WizardPage.SETTINGS);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// We don't need to create or build a view here.
		// Just inflate a custom view
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// inflate and return the layout
		View view = inflater.inflate(R.layout.fragment_wizard__connection, container, false);
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared on detach so the fragment keeps no reference to the activity once it is gone.
		this.listener = null;
	}

	@Override
	public void onAttach(final Activity owner) {
		super.onAttach(owner);
		attachListener(owner);
	}

	/**
	 * This page never consumes BACK.
	 */
	@Override
	public boolean handleBack() {
		// leave the BACK event to the default behaviour
		return true;
	}

	/**
	 * Callback interface for receiving UI events in the parent container.
	 */
	public interface ConnectionListener extends WizardHost {

	}

}
