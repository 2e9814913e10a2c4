/*
 * Drives the wizard's login page, which switches between two panes: a short one with a looping
 * pairing video and a detailed one with install and info links. showMoreInfo chooses the pane; the
 * toggle views flip it, onCreate restores it from the saved state on rotation, and updateView
 * applies it along with the wizard state's message. Clicks either open a URL, move to the
 * enter-code step, start a barcode scan whose result goes to the host's submitCode, or skip ahead
 * after updating the shared ConnectionSettings. handleBack first closes the detailed pane, then on
 * the task root asks for a second BACK press within a delay before exiting.
 */
package app.wizard.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import app.config.AppConfig;
import app.core.main.config.AppUtils;
import app.connections.list.ConnectionManager;
import app.forms.model.ContentType;
import app.log.Logger;
import app.permission.PermissionRequester;
import scan.manager.ScanManager;
import scan.manager.ScanResult;
import scan.model.ScanException;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.wizard.WizardActivity;
import com.milerio.android.bluescanner.wizard.WizardActivity.WizardPage;

/**
 * A simple {@link Fragment} subclass.
 */
public class LoginMethodFragment extends Fragment implements WaitingCallback, OnClickListener, ScanManager.ScanListener {

	/**
	 * Common logger for this package.
	 */
	public final static Logger log = WizardActivity.LOG;

	/**
	 * Container which holds the first view
	 */
	public View view1Container;

	/**
	 * Container which holds the second view
	 */
	public View view2Container;

	/**
	 * We show more info
	 */
	public boolean showMoreInfo;

	/**
	 * Indicates that the exit was triggered.
	 */
	public boolean exitPending = false;

	/**
	 * Host bound by attachListener and cleared in onDetach; every click handler, scan callback and
	 * updateView reach the wizard state through it.
	 */
	public LoginMethodListener listener = null;

	/**
	 * A tap starts a scan only when checkPermission reports that no permission dialog had to open.
	 */
	public Button scanQrButton;

	public Button enterCodeButton;

	/**
	 * Buttons to install links
	 */
	public ImageView ivOffice;
	public ImageView ivGoogleSheets;
	public ImageView ivGoogleChrome;
	public ImageView ivDatabase;
	public ImageView ivKeyboardWedge;
	/**
	 * Set only when the first-pane description view exists; tapping it opens the same web page as
	 * tvWebPage.
	 */
	public TextView tvItem1;

	/**
	 * toggleView1 shows in the short pane and toggleView2 in the detailed one; either of them,
	 * like both toggle links, flips showMoreInfo.
	 */
	public ImageView toggleView1;

	public ImageView toggleView2;

	public TextView toggleLink1;

	public TextView toggleLink2;

	/**
	 * Skip leaves the code step; it may switch scanning on and then asks the host to refresh its
	 * UI.
	 */
	public Button skipButton;

	/**
	 * Shows the wizard state's message; it stays null until onActivityCreated, which is why
	 * updateView checks it.
	 */
	public TextView errorView;

	/**
	 * Links to Add-Ins and videos
	 */
	public TextView tvWebPage;
	/**
	 * Opens the video URL; the pairing animation on the short pane is a separate VideoView.
	 */
	public TextView tvVideo;

	/*
	 * 
	 * Helper methods.
	 * 
	 */

	/**
	 * Attaches a new {@link LoginMethodListener} to the fragment.
	 *
	 * @param owner The owner able to create the {@link LoginMethodListener}.
	 * @throws RuntimeException - Thrown if the owner cannot create a {@link LoginMethodListener}.
	 */
	public final void attachListener(final Context owner) {
		// Called from both onAttach overloads, so a host without LoginMethodListener fails at
		// attach time with a RuntimeException.
		if (owner instanceof LoginMethodListener) {
			this.listener = (LoginMethodListener) owner;
			log.trace("onAttach: listener attached %s", this.listener);
		} else {
			throw new RuntimeException(String.format("Internal Error: %s must implement OnFragmentInteractionListener", owner.toString()));
		}
	}

	/**
	 * Updates the state of this fragment.
	 */
	public final void updateView() {
		String errorText = null;
		if (this.errorView != null) {
			// The message is read only when the error view exists.
			errorText = this.listener.getWizardState().message;
			this.errorView.setText(errorText);
			this.errorView.setVisibility(TextUtils.isEmpty(errorText) ? View.GONE : View.VISIBLE);
		}
		// When showMoreInfo is true, view2 and toggleView2 are shown and view1 and toggleView1 are
		// hidden; when false it is the other way round, so exactly one of the two containers is
		// visible.
		if (this.view1Container != null && this.view2Container != null) {
			this.view1Container.setVisibility(this.showMoreInfo ? View.GONE : View.VISIBLE);
			this.view2Container.setVisibility(this.showMoreInfo ? View.VISIBLE : View.GONE);
			this.toggleView1.setVisibility(this.showMoreInfo ? View.GONE : View.VISIBLE);
			this.toggleView2.setVisibility(this.showMoreInfo ? View.VISIBLE : View.GONE);
		}
		if (this.listener == null) {
			log.fine("ChooseActionFragment: Listener not initialized!");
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

		// We need an activity to find the views
		Activity activity = getActivity();
		TextView descriptionView;
		TextView ui;

		// Views are found through the activity, which works once the layout inflated in
		// onCreateView has been attached to it.
		this.toggleView1 = (ImageView) activity.findViewById(R.id.fragment_wizard__login_method_ivToggleView1);
		this.toggleView1.setOnClickListener(this);
		this.toggleView2 = (ImageView) activity.findViewById(R.id.fragment_wizard__login_method_ivToggleView2);
		this.toggleView2.setOnClickListener(this);

		this.view1Container = activity.findViewById(R.id.fragment_wizard__login_method_view1);
		descriptionView = (TextView) activity.findViewById(R.id.fragment_wizard__login_method_view1_tvDescription_item1);
		if (descriptionView != null) {
			AppUtils.setHtmlText(descriptionView, getString(R.string.fragment_wizard__login_method_view1_tvDescription_item1));
			this.tvItem1 = descriptionView;
			this.tvItem1.setOnClickListener(this);
		}
		descriptionView = (TextView) activity.findViewById(R.id.fragment_wizard__login_method_view1_tvDescription_item2);
		if (descriptionView != null) {
			AppUtils.setHtmlText(descriptionView, getString(R.string.fragment_wizard__login_method_view1_tvDescription_item2));
		}
		// the animation video is played in a loop
		VideoView videoView = (VideoView) activity.findViewById(R.id.fragment_wizard__login_method_view1_vvAnimation);
		Uri path = new Uri.Builder()
				.scheme("android.resource")
				.authority(getActivity().getPackageName())
				.path(Integer.toString(R.raw.sto_pairing_video))
				.build();
		videoView.setVideoURI(path);
		// The listener starts playback and turns on looping once the player is prepared.
		videoView.setOnPreparedListener(new VideoLoopListener(this));

		this.toggleLink1 = (TextView) activity.findViewById(R.id.fragment_wizard__login_method_view1_tvToggleView);
		this.toggleLink1.setOnClickListener(this);

		this.view2Container = activity.findViewById(R.id.fragment_wizard__login_method_view2);
		descriptionView = (TextView) activity.findViewById(R.id.fragment_wizard__login_method_tvDescription);
		if (descriptionView != null) {
			AppUtils.setHtmlText(descriptionView, getString(R.string.fragment_wizard__login_method_view2_tvDescription_text));
		}
		ivOffice = (ImageView) activity.findViewById(R.id.fragment_wizard__login_method_ivOffice);
		ivOffice.setOnClickListener(this);
		ivGoogleSheets = (ImageView) activity.findViewById(R.id.fragment_wizard__login_method_ivGoogleSheets);
		ivGoogleSheets.setOnClickListener(this);
		ivGoogleChrome = (ImageView) activity.findViewById(R.id.fragment_wizard__login_method_ivGoogleChrome);
		ivGoogleChrome.setOnClickListener(this);
		ivDatabase = (ImageView) activity.findViewById(R.id.fragment_wizard__login_method_ivDatabase);
		ivDatabase.setOnClickListener(this);
		ivKeyboardWedge = (ImageView) activity.findViewById(R.id.fragment_wizard__login_method_ivKeyboardWedge);
		ivKeyboardWedge.setOnClickListener(this);

		this.tvWebPage = (TextView) activity.findViewById(R.id.fragment_wizard__login_method_view2_tvWebPage);
		this.tvWebPage.setOnClickListener(this);
		ui = this.tvWebPage;
		if (ui != null) {
			AppUtils.setHtmlText(ui, getString(R.string.fragment_wizard__login_method_view2_tvAddin));
		}
		this.tvVideo = (TextView) activity.findViewById(R.id.fragment_wizard__login_method_view2_tvVideo);
		this.tvVideo.setOnClickListener(this);
		this.toggleLink2 = (TextView) activity.findViewById(R.id.fragment_wizard__login_method_view2_tvToggleView);
		this.toggleLink2.setOnClickListener(this);

		this.scanQrButton = (Button) activity.findViewById(R.id.fragment_wizard__login_method_btScanQrCode);
		this.scanQrButton.setOnClickListener(this);
		this.enterCodeButton = (Button) activity.findViewById(R.id.fragment_wizard__login_method_btEnterCode);
		this.enterCodeButton.setOnClickListener(this);
		this.skipButton = (Button) activity.findViewById(R.id.fragment_wizard__login_method_btSkip);
		this.skipButton.setOnClickListener(this);
		this.errorView = (TextView) activity.findViewById(R.id.fragment_wizard__login_method_tvErrorMsg);
		// First pass, so pane visibility matches showMoreInfo, which onCreate may have restored
		// from a rotation.
		updateView();
	}

	@Override
	public void onAttach(Context owner) {
		super.onAttach(owner);
		attachListener(owner);
	}

	@Override
	public void onClick(View v) {
		// Read before the branches, although only the skip button uses it.
		ConnectionSettings wizardState = this.listener.getWizardState();
		// All four toggle controls share one action, so the pane flips whichever of them is
		// tapped.
		if (v == this.toggleView1 || v == this.toggleView2 || v == this.toggleLink1 || v == this.toggleLink2) {
			this.showMoreInfo = !this.showMoreInfo;
			updateView();
		} else if (v == this.ivOffice) {
			// Each install or info view opens its own URL string resource through the shared
			// helper.
			app.common.AppUtils.openUrl(getActivity(), getString(R.string.fragment_wizard__login_method_btInstallOffice_url));
		} else if (v == this.ivGoogleSheets) {
			app.common.AppUtils.openUrl(getActivity(), getString(R.string.fragment_wizard__login_method_btInstallGoogleSheets_url));
		} else if (v == this.ivGoogleChrome) {
			app.common.AppUtils.openUrl(getActivity(), getString(R.string.fragment_wizard__login_method_btInstallGoogleChrome_url));
		} else if (v == this.ivDatabase) {
			app.common.AppUtils.openUrl(getActivity(), getString(R.string.fragment_wizard__login_method_btInstallDatabase_url));
		} else if (v == this.ivKeyboardWedge) {
			app.common.AppUtils.openUrl(getActivity(), getString(R.string.fragment_wizard__login_method_btInstallSkw_url));
		} else if (v == this.tvItem1) {
			// tvItem1 and tvWebPage open the same web page URL.
			app.common.AppUtils.openUrl(getActivity(), getString(R.string.fragment_wizard__login_method_btWebPage_url));
		} else if (v == this.tvWebPage) {
			app.common.AppUtils.openUrl(getActivity(), getString(R.string.fragment_wizard__login_method_btWebPage_url));
		} else if (v == this.tvVideo) {
			app.common.AppUtils.openUrl(getActivity(), getString(R.string.fragment_wizard__login_method_btVideo_url));
		} else if (v == this.enterCodeButton) {
			// Entering the code by hand moves the host to the ENTER_CODE page.
			this.listener.goToStep(WizardPage.ENTER_CODE);
		} else if (v == this.scanQrButton) {
			// false means no permission dialog had to open: the barcode permissions are granted,
			// and the scanned code is sent as the login code.
			if (!checkPermission(ContentType.BARCODE)) {
				// This fragment is passed as the ScanListener, so the result comes back through
				// onScanDataReceived and a failure through onScanError.
				ScanManager.getInstance().startScan(getActivity(), AppConfig.InputSource.ScanDevice1, this);
			}
		} else if (v == this.skipButton) {
			// Scanning is switched on only when at least one add-in is registered; otherwise
			// scanEnabled keeps its current value and the host just refreshes.
			if (ConnectionManager.getInstance().registry.getAddIns(true).size() > 0) {
				wizardState.scanEnabled = true;
			}
			this.listener.refreshUi();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// We don't need to create or rebuild a view here.
		// Just inflate a custom view

		//Restore switch on rotation
		if (savedInstanceState == null) {
			// A fresh start shows the short pane; after a rotation the flag saved in
			// onSaveInstanceState is read back, so the same pane returns.
			this.showMoreInfo = false;
		} else {
			this.showMoreInfo = savedInstanceState.getBoolean(STATE_SHOW_MORE_INFO);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// inflate and return the layout
		View view = inflater.inflate(R.layout.fragment_wizard__login_method, container, false);
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.listener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The flag is written under STATE_SHOW_MORE_INFO, the same key that onCreate reads.
		super.onSaveInstanceState(outState);

		//Save current state
		outState.putBoolean(STATE_SHOW_MORE_INFO, this.showMoreInfo);
	}

	@Override
	public void onStart() {
		super.onStart();
		// null asks for the common permissions only, every time the fragment starts; the result is
		// not used here.
		checkPermission(null);
	}

	@Override
	public void onAttach(final Activity owner) {
		super.onAttach(owner);
		attachListener(owner);
	}

	@Override
	public boolean handleBack() {
		// The first BACK press in the detailed pane only returns to the short pane; false tells
		// the caller that the event was handled.
		if (this.showMoreInfo) {
			this.showMoreInfo = !this.showMoreInfo;
			updateView();
			return false;
		} else if (!getActivity().isTaskRoot() || this.exitPending) {
			// The default BACK behaviour applies when the activity is not the task root or when a
			// first press is still pending, so a second press within the delay exits.
			return true;
		}

		// User has to press back twice to exit.
		this.exitPending = true;
		// Example: a first press on the task root sets exitPending and shows the toast, and the
		// handler clears the flag after the configured delay; a second press before then returns
		// true, while a later one starts over.
		int duration = Toast.LENGTH_SHORT;
		Toast.makeText(getActivity(), R.string.barcode_scanner_activity_exit_text, duration).show();
		// The Handler binds to the calling thread's looper, the UI thread for BACK events, so the
		// reset runs there too.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Runs after the delay and reopens the two-press window.
				LoginMethodFragment.this.exitPending = false;
			}
		}, getResources().getInteger(R.integer.barcode_scanner_back_button_delay_ms));

		// Return true would exit the application
		return false;
	}

	@Override
	public void onStateChanged() {
		// Refresh driven by the host, so a new message in the wizard state appears without any
		// user action.
		updateView();
	}

	@Override
	public void onScanDataReceived(ScanResult result) {
		// false is passed as goBackIfFailed, unlike the typed-code path in EnterCodeFragment.
		this.listener.submitCode(result.result.scanData.value, false);
	}

	@Override
	public void onScanCanceled(ScanResult result) {
	}

	@Override
	public void onScanError(ScanException e) {
		// Without a scan the code is entered by hand.
		this.listener.onBarcodeUnavailable();
	}

	/**
	 * Checks the required permissions.
	 *
	 * @param contentType The content type to be used or NULL for common permissions.
	 * @return TRUE if the permissions dialog was opened for missing permissions.
	 */
	public boolean checkPermission(ContentType contentType) {
		boolean permissionsGranted;
		Activity activity = getActivity();
		PermissionRequester permissions = PermissionRequester.getInstance(activity, 0, WizardActivity.class);
		// The method returns whatever the requester reports: with a content type only that type's
		// permissions from getRequiredPermissions(false) are checked, otherwise only the common
		// set.
		if (contentType == null) {
			// Check only common permissions
			permissionsGranted = permissions.checkPermissionsInternal(true, false, null, false, false);
		} else {
			// Check content related permissions
			permissionsGranted = permissions.checkPermissions(contentType.getRequiredPermissions(false));
		}
		return permissionsGranted;
	}

	/*
	 * 
	 * Constants.
	 * 
	 */

	/**
	 * Constant used for the saved instance state of this fragment to keep the
	 * additional information.
	 */
	private static final String STATE_SHOW_MORE_INFO = "state_show_more_info";

	/**
	 * Callback interface for receiving UI events in the parent container.
	 */
	public interface LoginMethodListener extends WizardHost {

	}

}
