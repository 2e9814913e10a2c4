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
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.core.main.config.AppUtils;
import app.log.Logger;
import app.wizard.base.ActionModeListener;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.wizard.WizardActivity;

/**
 * A simple {@link Fragment} subclass.
 */
public class SaveFragment extends Fragment implements ActionModeListener, OnClickListener {

	/**
	 * Common logger for this package.
	 */
	public final static Logger log = WizardActivity.LOG;

	public SaveListener listener = null;

	public Switch alwaysSwitch;

	public TextView descriptionView;

	public Button okButton;

	/**
	 * Attaches a new {@link SaveListener} to the fragment.
	 * 
	 * @param owner The owner able to create the {@link SaveListener}.
	 * @throws RuntimeException - Thrown if the owner cannot create a {@link SaveListener}.
	 */
	public final void attachListener(final Context owner) {
		// Both onAttach overloads route here, so a wrong owner fails at attach time.
		if (owner instanceof SaveListener) {
			this.listener = (SaveListener) owner;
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
		RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.fragment_wizard__save_layoutSaveAlways);
		this.descriptionView = (TextView) activity.findViewById(R.id.fragment_wizard__save_tvDescriptionAlways);
		this.alwaysSwitch = (Switch) activity.findViewById(R.id.fragment_wizard__save_switchAlways);
		this.okButton = (Button) activity.findViewById(R.id.fragment_wizard__save_btAlwaysOk);
		this.okButton.setOnClickListener(this);
		TextView ui = this.descriptionView;

		// The text depends on the origin, and for PC also on the connection type. For example, PC
		// with TCP shows the tcp text, while PC with NONE leaves it empty.
		String descriptionText = "";
		ConnectionSettings wizardState = this.listener.getWizardState();
		switch (wizardState.getOrigin()) {
			// UNDEFINED and any unlisted origin show a fixed placeholder text.
			case NOT_INIT:
			default:
				descriptionText = "-- not initialized --";
				break;
			case LOCAL:
				descriptionText = getString(R.string.fragment_wizard__save_tvDescription_text_local);
				break;
			case PC:
				switch (wizardState.connectionType) {
					case BLUETOOTH:
						descriptionText = getString(R.string.fragment_wizard__save_tvDescription_text_bluetooth);
						break;
					case TCP:
						descriptionText = getString(R.string.fragment_wizard__save_tvDescription_text_tcp);
						break;
					case WEB_SOCKETS:
						descriptionText = getString(R.string.fragment_wizard__save_tvDescription_text_websocket);
						break;
					// NONE produces no text, so the description stays empty.
					case NONE:
						break;
				}
				break;
		}
		AppUtils.setHtmlText(ui, descriptionText);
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
		if (v == this.okButton) {
			ConnectionSettings wizardState = this.listener.getWizardState();
			// The switch state becomes scanEnabled; refreshUi lets the host decide what follows.
			wizardState.scanEnabled = this.alwaysSwitch.isChecked();
			this.listener.refreshUi();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// We don't need to create or rebuild a view here.
		// Just inflate a custom view
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// inflate and return the layout
		View view = inflater.inflate(R.layout.fragment_wizard__save, container, false);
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

	@Override
	public boolean handleBack() {
		// leave the BACK event to the default behaviour
		return true;
	}

	/**
	 * Callback interface for receiving UI events in the parent container.
	 */
	public interface SaveListener extends WizardHost {

	}

}
