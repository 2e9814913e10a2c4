package app.start;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import app.common.AppUtils;
import app.config.AppConfig;
import app.connections.license.RatingTask;
import app.expiry.ScanService;
import app.log.Logger;
import app.scanner.settings.BluescannerPreferences;
import app.wizard.base.ActionModeListener;

import com.milerio.android.TApplication;
import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.scanview.ScanViewActivity;
import com.milerio.android.bluescanner.start.StartViewActivity;
import com.milerio.android.bluescanner.wizard.WizardActivity;

/**
 * This Fragment shows the main splash view.
 * <p>
 * User may
 * </p>
 * <ul>
 * <li>Start scanning</li>
 * </ul>
 */
public class StartViewFragment extends Fragment implements ActionModeListener, View.OnClickListener, ScanService.ScanServiceListener {

	/** Interface that the hosting activity must implement. */
	public interface StartViewListener extends FragmentListener {
	}

	/** The logger. */
	public static final Logger LOGGER = StartViewActivity.LOG;

	public StartViewListener listener = null;

	/** The GUI elements. */
	public Button startButton;
	public Button buyButton;

	/** The configuration. */
	public AppConfig settings = null;

	/** Shows if a back button-based exit is pending (i.e. already one backprss experienced). */
	public boolean exitPending = false;

	public static void refreshButtons(final StartViewFragment view) {
		view.updateButtons();
	}

	/**
	 * {@inheritDoc}
	 */
	public void startBackgroundTask() {
		final RatingTask.ExecutionCallback callback = new RatingTask.ExecutionCallback() {

			@Override
			public void onDone() {
				// Refreshes the buttons once the rating task finishes, since the license state may
				// have changed.
				refreshButtons(StartViewFragment.this);
			}
		};

		new RatingTask(callback).execute();

	}

	/**
	 * Update the GUI appearance depending on several factors.
	 */
	public final void updateButtons() {

		// Without a listener, the fragment is detached or not yet attached, so both buttons are
		// disabled.
		if (listener != null) {
			if (buyButton != null) {
				final TApplication app = (TApplication) this.getActivity().getApplication();
				// The buy button is offered only when purchasing is enabled and the scan service
				// is not licensed.
				final boolean isEnabled = app.isIabAvailable() && !(app.getLicenseManager().isLicenseUsable());
				buyButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
			}
		} else {
			// This line assumes onActivityCreated has already assigned the buttons; otherwise it
			// throws a NullPointerException.
			buyButton.setVisibility(View.GONE);
			startButton.setEnabled(false);
			LOGGER.fine("ChooseActionFragment: Listener not initialized!");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Activity activity = getActivity();

		// Setup the behaviour/appearance of the fragments buttons/content.
		startButton = (Button) activity.findViewById(R.id.fragment_start_view_btStart);
		startButton.setOnClickListener(this);
		// The office mode uses a two-line start label, with the second line scaled by
		// 0.6.
		if (settings.getAppMode() == AppConfig.AppMode.OFFICE) {
			String text1 = getString(R.string.fragment_start_view_btStart_label);
			String text2 = getString(R.string.fragment_start_view_btStart_label_line2);
			startButton.setText(AppUtils.buildTitledText(text1, text2, 0.6f));
		}

		// Setup the buy button.
		buyButton = (Button) activity.findViewById(R.id.fragment_start_view_btBuy);
		buyButton.setOnClickListener(this);

		// updates their appearance.
		this.updateButtons();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.attachListener(context);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View view) {
		if (view == startButton) {
			// While settings still need asking, the wizard opens first; otherwise the scan view
			// starts as a new task and clears the back stack.
			if (settings.preferences.getBooleanOrResource(BluescannerPreferences.ASK_FOR_SETTINGS_KEY, R.bool.bluescanner_preferences_ASK_FOR_SETTINGS)) {
				Intent createWizard = new Intent();
				createWizard.putExtra(WizardActivity.startupExtra, true);
				WizardActivity.startWizard(this, createWizard);
			} else {
				Intent scanViewActivity = new Intent(getActivity(), ScanViewActivity.class);
				scanViewActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(scanViewActivity);
			}
		} else if (view == buyButton) {
			app.core.main.config.AppUtils.openForAppMode(this.getActivity(), settings.getAppMode());
		}
		// Runs after every click, because a purchase or the wizard may change which buttons are
		// shown.
		this.updateButtons();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The config is fetched here because onActivityCreated and onClick read it afterwards.
		settings = AppConfig.getInstance();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_start_view, container, false);
		return view;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the listener makes updateButtons disable the buttons after the fragment is
		// detached.
		listener = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPause() {
		super.onPause();
		TApplication app = (TApplication) getActivity().getApplication();
		// The listener is unregistered on pause, so this fragment gets no service callbacks while
		// in the background.
		app.getLicenseManager().removeListener(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		super.onResume();

		final ScanService serviceManager = ((TApplication) this.getActivity().getApplication()).getLicenseManager();
		// The check keeps repeated resumes from registering this fragment twice; onPause removes
		// it.
		if (!serviceManager.listeners.contains(this)) {
			serviceManager.listeners.add(this);
		}
		updateButtons();

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean handleBack() {
		/** Indicates if back button press event should be swallowed. */
		boolean processBackButtonEvent = exitPending;
		// The first back press only shows a hint and is not consumed. A second press within the
		// configured delay returns true.
		if (!exitPending) {
			/* Per docu of onBack... this event was not consumed here - so, handle it as "normal"... */
			/* This must be done right in the UI-thread here. */
			exitPending = true;
			Toast.makeText(getActivity(), R.string.barcode_scanner_activity_exit_text, Toast.LENGTH_SHORT).show();

			/* Once the delay has elapsed, a further back press no longer exits. */
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					exitPending = false;
				}
			}, getResources().getInteger(R.integer.barcode_scanner_back_button_delay_ms));
		}
		return processBackButtonEvent;
	}

	// ===========================================================================
	// LIFECYCLE / HELPERS
	// ===========================================================================

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The deprecated overload also binds the listener, because older platforms call only this
		// one.
		this.attachListener(activity);
	}

	public final void attachListener(Context context) {
		if (context instanceof StartViewListener) {
			this.listener = (StartViewListener) context;
		} else {
			// A host that does not implement StartViewListener fails fast at attach time.
			throw new RuntimeException(
					String.format("Internal Error: %s must implement OnFragmentInteractionListener", context.toString()));
		}
		LOGGER.trace("onAttach: listener attached %s", this.listener);
	}

	/** The licence state changed: the buy button follows it. */
	@Override
	public void onStateChanged() {
		updateButtons();
	}

}
