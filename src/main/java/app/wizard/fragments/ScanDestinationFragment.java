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
import app.wizard.fragments.ConnectionSettings.Origin;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.wizard.WizardActivity;
import com.milerio.android.bluescanner.wizard.WizardActivity.WizardPage;

/**
 * A simple {@link Fragment} subclass.
 */
public class ScanDestinationFragment extends Fragment implements ActionModeListener, OnClickListener {

	/**
	 * Common logger for this package.
	 */
	public final static Logger log = WizardActivity.LOG;

	public ScanDestinationListener listener = null;

	public TextView descriptionView;

	public Button pcButton;

	public Button localButton;

	/*
	 * 
	 * Helper methods.
	 * 
	 */

	/**
	 * Attaches a new {@link ScanDestinationListener} to the fragment.
	 * 
	 * @param owner The owner able to create the {@link ScanDestinationListener}.
	 * @throws RuntimeException - Thrown if the owner cannot create a {@link ScanDestinationListener}.
	 */
	public final void attachListener(final Context owner) {
		// Both onAttach overloads route here, so a wrong owner fails at attach time.
		if (owner instanceof ScanDestinationListener) {
			this.listener = (ScanDestinationListener) owner;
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
		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.fragment_wizard__scan_destination_layoutScanDestination);
		this.descriptionView = (TextView) activity.findViewById(R.id.fragment_wizard__scan_destination_tvDescriptionDestination);
		this.pcButton = (Button) activity.findViewById(R.id.fragment_wizard__scan_destination_btScanPc);
		this.pcButton.setOnClickListener(this);
		this.localButton = (Button) activity.findViewById(R.id.fragment_wizard__scan_destination_btScanLocal);
		this.localButton.setOnClickListener(this);
		AppUtils.setHtmlText(this.descriptionView, getString(R.string.fragment_wizard__scan_destination_tvDescriptionDestination_text));
		// The listener is normally set by onAttach before this runs; a null here is only logged.
		if (this.listener == null) {
			log.fine("WizardFragment_ScanDestination: Listener not initialized!");
		}
	}

	@Override
	public void onAttach(Context owner) {
		super.onAttach(owner);
		attachListener(owner);
	}

	@Override
	public void onClick(View v) {
		ConnectionSettings wizardState = this.listener.getWizardState();
		// LOCAL resets the connection type to NONE and skips the connection and settings pages,
		// going straight to SAVE, where the local text is shown.
		if (v == this.localButton) {
			wizardState.origin = Origin.LOCAL;
			wizardState.connectionType = ConnectionType.NONE;
			this.listener.goToStep(WizardPage.SAVE);
		} else if (v == this.pcButton) {
			// connectionType is left as it was until a choice on the CONNECTION page sets it.
			wizardState.origin = Origin.PC;
			this.listener.goToStep(WizardPage.CONNECTION);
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
		View view = inflater.inflate(R.layout.fragment_wizard__scan_destination, container, false);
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
	public interface ScanDestinationListener extends WizardHost {

	}

}
