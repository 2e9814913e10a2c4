/*
 * Hosts the scan screen, swapping an edit view and a message view in one container and routing
 * scan results, server responses and device events to sounds, toolbar notifications and message
 * views. Submitted data goes to a connection broadcast or to the connection manager's pending
 * slot, and responses and status callbacks come back through the listener methods. Office mode
 * answers them with toolbar notices and sounds, while other modes open the response view. The
 * ViewState in scanState is read by most handlers, and getBackHandler tells which fragment is on
 * top. Views requested while the activity is not resumed are held until onPostResume, and onStart
 * and onStop register and unregister the connection listener.
 */
package com.milerio.android.bluescanner.scanview;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;

import scan.model.ResultExtra;
import app.permission.Permission;
import app.permission.PermissionRequester;
import app.config.AppConfig;
import app.history.client.CallbackContract.CallbackStatus;
import app.history.client.ConnectionException;
import app.history.client.ConnectionManager;
import app.history.client.HistoryServiceConnector;
import scan.manager.ScanManager;
import scan.manager.ScanResult;
import app.forms.model.ContentType;
import app.forms.model.Form;
import lib.core.app.scanner.form.PublicDocuments;
import app.history.store.DataRecord;
import app.history.store.DataRecord.ResponseType;
import app.scanner.settings.BluescannerPreferences;
import c.d.a.f.editor.ScanStatus;
import c.d.a.f.editor.ScanStatus.MessageCode;
import c.d.a.f.editor.ScanStatus.ScanState;
import c.d.a.f.editor.StdIOServiceManager.CallbackType;
import app.connections.license.RatingPrompt;
import app.connections.license.ResponseHandler;
import app.connections.license.SoundPlayer;
import app.wizard.base.ActionModeListener;
import lib.core.app.scanner.view.ArgumentReceiver;
import app.scan.dialog.BaseScanFragment;
import app.scan.dialog.MessageHandler.MessageKind;
import app.scan.dialog.MessageFragment;
import app.scan.dialog.ScanViewTimer;
import app.scan.dialog.ViewState;
import app.scan.dialog.ViewState.ToolbarNotification;
import app.common.AppUtils;
import app.scanner.ZxingScanner;
import app.log.LogManager;
import app.log.Logger;

import com.milerio.android.TApplication;
import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.inputform.activity.InputFormsActivity;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

public class ScanViewActivity extends Activity implements BaseScanFragment.EditListener, MessageFragment.Listener, ConnectionManager.ConnectionListener {
	
	public static final Logger log = LogManager.getLogger("Acme ScanView");
	
	/**
	 * Shared configuration from AppConfig.getInstance(), read for the app mode, input form, scan
	 * devices and preferences throughout.
	 */
	public AppConfig settings = AppConfig.getInstance();

	/**
	 * Names the two views swapped into the single container; in showView any target other than
	 * MESSAGE resolves to the edit fragment.
	 */
	public enum FragmentTarget {
		EDIT, MESSAGE;
		
		/**
		 * The tag is the constant name qualified by the enum class, so each fragment can be found
		 * again with findFragmentByTag after the activity is recreated.
		 */
		public String getTag() {
			return AppUtils.getQualifiedName(FragmentTarget.class, name());
		}
	}
	
	/**
	 * Key for the selected form to be passed to the activity start intent
	 */
	public static final String selectFormExtra = AppUtils.getQualifiedName(ScanViewActivity.class, "EXTRA_SELECT_FORM");

	/**
	 * Set only in onCreate; onActivityResult and scheduleBatchScan read its engine, so they rely
	 * on onCreate having run.
	 */
	public ScanManager scannerManager = null;

	/**
	 * Built fresh or restored from the saved bundle in onCreate, written back in
	 * onSaveInstanceState and returned by getScanner.
	 */
	public ViewState scanState = null;

	/**
	 * Cached by getEditFragment and getMessageFragment; comparing getBackHandler() against these
	 * fields tells which view is on top.
	 */
	public BaseScanFragment editFragment = null;
	public MessageFragment messageFragment = null;

	/**
	 * Plays sounds and vibration and parses response text; its sound player and vibrator are
	 * initialised in onCreate, and the media player is released in onDestroy.
	 */
	public ResponseHandler scanController = new ResponseHandler();

	/**
	 * Started in onResume when the add-in connection is used and cancelled in onPause.
	 */
	public CountDownTimer resumeTimer = null;

	/**
	 * suspended is set by onServiceSuspend and submitInProgress by submitData; onStop reads both
	 * to choose between removing only the listener and a full unregister, and onResume clears
	 * both.
	 */
	public boolean suspended = false;
	public boolean submitInProgress = false;
	/**
	 * True only between onPostResume and onPause; navigateTo defers views while it is false.
	 */
	public boolean resumed = false;
	
	/**
	 * A single pending slot: a later navigateTo while paused replaces an earlier request.
	 */
	public FragmentTarget pendingView = null;
	public Bundle pendingArgs = null;
	
	/**
	 * Static, so it outlives activity instances; checkStoragePermissions clears it after its first
	 * call in the process.
	 */
	public static boolean firstStorageCheck = true;

	public void refreshUi() {
	}
	
	/**
	 * Returns the fragment currently shown in the activity's container.
	 * @throws RuntimeException in case no fragment is set or it does not implement ActionModeListener
	 */
	@Override
	public ActionModeListener getBackHandler() {
		// R.id.activity_scan_view is the one container every view is replaced into, so the
		// fragment found here is the view on top.
		Fragment fragment = getFragmentManager().findFragmentById(R.id.activity_scan_view);
		if (fragment == null) {
			throw new RuntimeException("Internal Error: No fragment set!");
		}
		if (!(fragment instanceof ActionModeListener)) {
			throw new RuntimeException("Internal Error: Fragment must implement ExtendedFragment");
		}
		return (ActionModeListener) fragment;
	}

	/**
	 * Show response status for a received data record.
	 */
	public final void showResponse(DataRecord record, CallbackStatus callback) {
		// A null record counts as INVALID, and only a REALTIME callback is treated as the live
		// path.
		ResponseType responseType = (record != null) ? record.status : ResponseType.INVALID;
		boolean retrying = (callback == CallbackStatus.REALTIME);
		scanState.setRecord(record);

		// Store additional data from response
		if (retrying && record != null && !TextUtils.isEmpty(record.getResponse())) {
			log.info("### Parsing Response: '%s'", record);
			// Only realtime callbacks with a non-empty response text are parsed; history callbacks
			// skip this step.
			scanController.parseResponse(record.getResponse());
		}

		if (scanState.shouldShowResponse(responseType)) {
			showResponse(record);
		}
		else if (retrying) {
			// When the record is not to be shown on a realtime callback, an open message view is
			// closed so the edit view returns.
			if (getBackHandler() == messageFragment) {
				messageFragment.goBack();
			}
		}
	}

	@Override
	public void showResponseMessage() {
		showMessage(MessageKind.RESPONSE_MESSAGE, null, false);
	}

	public final void showResponse(DataRecord record) {
		AppConfig config = settings;
		// Auto close follows the setting for the current app mode.
		boolean autoClose = config.isAutoClose(config.getAppMode());

		// show message view (if MessageView is not shown yet)
		if (record == null) {
			// A null record always opens a new message view, whatever is on top.
			showMessage(MessageKind.RESPONSE_MESSAGE, null, autoClose);
		}
		else {
			ActionModeListener extended = getBackHandler();
			if (extended == editFragment) {
				showMessage(MessageKind.RESPONSE_MESSAGE, null, autoClose);
			}
			else if (extended == messageFragment) {
				// An open message view is reused rather than stacking another; if neither fragment
				// is on top, nothing happens.
				messageFragment.startResponseDisplay();
			}
		}
	}

	@Override
	public void onError(String message) {
		// Connection errors take the same path as scan errors.
		onScanError(message);
	}

	/**
	 * Show Error Message.
	 */
	@Override
	public void onScanError(String message) {
		// Plays the stop sound, stores the message in scanState and opens the message view without
		// auto close.
		scanController.playOnStop();
		scanState.setMessage(message);
		showMessage(MessageKind.ERROR_MESSAGE, message, false);
	}
	
	public final void showMessage(MessageKind kind, String message, boolean autoClose) {
		// The arguments travel in a Bundle because navigateTo may hold them in pendingArgs until
		// the activity resumes.
		Bundle b = new Bundle();
		b.putSerializable(MessageFragment.argType, kind);
		b.putString(MessageFragment.argError, message);
		b.putBoolean(MessageFragment.argAutoClose, autoClose);
		navigateTo(FragmentTarget.MESSAGE, b);
	}
	
	/**
	 * In batch mode schedule the next scan after the configured pause.
	 */
	public boolean scheduleBatchScan(final AppConfig.InputSource source) {
		// Both the batch flag and the pause read below come from preferences, falling back to
		// resource defaults.
		boolean batchEnabled = settings.preferences.getBooleanOrResource(BluescannerPreferences.BATCH_SCAN_ENABLED_KEY, R.bool.bluescanner_preferences_BATCH_SCAN_ENABLED);
		boolean scheduled = false;
		if (batchEnabled) {
			ScanManager manager = scannerManager;
			ResultExtra engine;
			boolean scannerZxing;
			// The internal scanner's engine is cast to ZxingScanner; no batch scan is scheduled for
			// other device types or when no engine exists.
			if (manager.settings.getScanDeviceType(source) == ScanManager.ScanSource.INTERNAL && (engine = manager.engine) != null) {
				ZxingScanner zxing = (ZxingScanner) engine;
				scannerZxing = true;
			}
			else {
				scannerZxing = false;
			}

			// don't continue if web rendering is active
			if (scannerZxing && !settings.getInputForm().usesWebView() && !submitInProgress) {
				// Posted only for the internal engine, a form without a web view and no running
				// submit. The runnable checks again when it fires that the edit view is still on
				// top, since the view can change during the pause, so true means a scan was
				// posted, not that one started.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						ActionModeListener extended = ScanViewActivity.this.getBackHandler();
						BaseScanFragment fragment = ScanViewActivity.this.editFragment;
						if (extended == fragment) {
							fragment.startScan(source);
						}
					}
				}, settings.preferences.getIntegerOrResource(BluescannerPreferences.BATCH_SCAN_PAUSE_KEY, R.integer.bluescanner_preferences_BATCH_SCAN_PAUSE).intValue());
				scheduled = true;
			}
		}
		return scheduled;
	}

	@Override
	public void submitData(ScanResult record, boolean addin) {
		// submitInProgress mirrors the addin flag so that onStop only removes the listener while
		// an add-in submit runs.
		submitInProgress = addin;

		// Send data to active connection
		if (scanState.addinEnabled) {

			ConnectionManager conn = ConnectionManager.getInstance();
			// Data is broadcast only when connected and not an add-in submit; otherwise it goes to
			// the single pendingData slot, replacing any record cached before.
			if (conn.isConnected() && !addin) {
				ConnectionManager.LOG.debug("submit()");
				HistoryServiceConnector.broadcastScanData(this, record);
				ConnectionManager.ConnectionListener listener = conn.listener;
				if (listener != null) {
					// The connection's current listener, if any, is told about the data after the
					// broadcast.
					listener.onScanDataSubmitted(record);
				}
			} else {
				ConnectionManager.LOG.debug("submit data cached");
				conn.pendingData = record;
			}
		}
	}

	@Override
	public void onScanDataSubmitted(ScanResult result) {
		ViewState scanner = getScanner();
		scanner.applyScanResult(result);
		// SENDING_NOW needs the add-in READY and totalCount zero; for example totalCount 2 gives
		// SENDING_LATER.
		if (scanner.getAddinStatus() == ViewState.AddinStatus.READY && scanner.totalCount == 0) {
			showSendingStatus(ToolbarNotification.SENDING_NOW);
		}
		else {
			showSendingStatus(ToolbarNotification.SENDING_LATER);
		}
		boolean prompted = RatingPrompt.getInstance().showRatingDialog(this);
		// A batch scan is tried only when a result exists and no rating dialog opened. The
		// response view opens only outside office mode, when shouldShowResponse(null) allows it,
		// and only if no batch scan was posted.
		boolean batchScheduled = result != null && !prompted && scheduleBatchScan(result.inputType);
		boolean showResult = scanner.settings.getAppMode() != AppConfig.AppMode.OFFICE ? scanner.shouldShowResponse(null) : false;
		if (showResult && !batchScheduled) {
			showResponse((DataRecord) null);
		}
		if (scanState.addinEnabled && settings.isUseConnection()) {
			// Ends by enabling auto connect, which starts the device only on the first switch.
			bindScanService();
		}
	}

	/**
	 * Show connection status dialog if the connection is not ready.
	 */
	@Override
	public void showConnectionStatus() {
		ScanState state = getScanner().status.getState();
		// A null state or READY shows nothing; any other state opens the connection status view.
		boolean showError = (state != null && state != ScanState.READY);
		if (showError) {
			showMessage(MessageKind.CONNECTION_STATUS, null, false);
		}
	}

	@Override
	public void onResponse(DataRecord record, CallbackStatus callback, boolean error) {

		// The office mode takes the else branch below, which shows only toolbar notifications and
		// sounds; every other mode opens the response view.
		if (settings.getAppMode() != AppConfig.AppMode.OFFICE) {
			showResponse(record, callback);
		}
		else {
			ResponseType responseType = (record != null) ? record.status : ResponseType.INVALID;
			scanState.setRecord(record);

			// In office mode INFO counts a send for the rating prompt; REALTIME also plays the
			// start sound and shows DATA_SENT, and HISTORY_LAST_ITEM shows DATA_SENT_HISTORY.
			switch (responseType) {
			case INFO:
				RatingPrompt.getInstance().incrementSendCount();

				switch (callback) {
				case REALTIME:
					scanController.playOnStart();
					showSendingStatus(ToolbarNotification.DATA_SENT);
					break;

				case HISTORY_LAST_ITEM:
					showSendingStatus(ToolbarNotification.DATA_SENT_HISTORY);
					break;
				default:
					break;
				}
				break;
			case ERROR:
				// With the error flag the stop sound and connection status follow; without it,
				// only a realtime failure marks the data as sent later.
				if (error) {
					scanController.playOnStop();
					showConnectionStatus();
				}
				else if (callback == CallbackStatus.REALTIME) {
					showSendingStatus(ToolbarNotification.SENDING_LATER);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onStdioEvent(CallbackType type, ScanStatus status) {
		if (settings.getAppMode() != AppConfig.AppMode.OFFICE) {
			switch (type) {
			case CALLBACK_DATA_SEND_SUCCESS:
				RatingPrompt.getInstance().incrementSendCount();

				// Feedback comes only when at most one item remains. Example: at totalCount 3
				// sendNow is set, and a later success at totalCount 1 shows DATA_SENT_HISTORY and
				// clears sendNow.
				boolean sent = (scanState.totalCount <= 1);
				if (sent) {
					scanController.playOnStart();
					showSendingStatus(scanState.sendNow ? ToolbarNotification.DATA_SENT_HISTORY : ToolbarNotification.DATA_SENT);
					scanState.setSendNow(false);
				}
				else {
					scanState.setSendNow(true);
				}
				break;

			case CALLBACK_DEVICE_ERROR:
				// Device errors give feedback only when the status is not ready or reports
				// ERR_NOT_CONFIGURED; the office branch below handles them the same way.
				if (!status.isReady() || status.getMessageCode() == MessageCode.ERR_NOT_CONFIGURED) {
					scanController.playOnStop();
					showConnectionStatus();
				}
				break;

			default:
				break;
			}
		}
		else {
			switch (type) {
			case CALLBACK_DEVICE_CONNECTED:
				// A connection clears sendLater so the next failure gives feedback again.
				scanState.setSendLater(false);
				break;

			case CALLBACK_DEVICE_CONNECTION_FAILED:
				// sendLater keeps repeated failures from showing the connection status and playing
				// the stop sound again until CALLBACK_DEVICE_CONNECTED clears it.
				if (!scanState.sendLater) {
					scanController.playOnStop();
					showConnectionStatus();
					scanState.setSendLater(true);
				}
				break;

			case CALLBACK_DEVICE_ERROR:
				if (!status.isReady() || status.getMessageCode() == MessageCode.ERR_NOT_CONFIGURED) {
					scanController.playOnStop();
					showConnectionStatus();
				}
				break;

			default:
				break;

			}
		}
	}

	/**
	 * Update the notification shown by the edit fragment.
	 */
	public final void showSendingStatus(ToolbarNotification type) {
		// Notifications go only to the edit view's toolbar and are dropped while the message view
		// is on top.
		if (getBackHandler() == editFragment) {
			editFragment.toolbar.setNotification(type, true, false);
		}
	}

	/**
	 * Request codes 1 and 2 are forwarded to the edit fragment.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ResultExtra engine = scannerManager.engine;
		// A ZxingScanner engine gets the result first; any other engine, or a result it does not
		// handle, counts as unsupported.
		boolean unsupported = (engine instanceof ZxingScanner) ? !((ZxingScanner) engine).handleActivityResult(requestCode, resultCode, data) : true;
		if (unsupported) {
			if (requestCode == 1 || requestCode == 2) {
				// Forwarded only while the edit view is on top; otherwise codes 1 and 2 are
				// dropped without reaching super.
				if (getBackHandler() == editFragment) {
					editFragment.onActivityResult(requestCode, resultCode, data);
				}
			}
			else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	public void navigateTo(FragmentTarget target, Bundle arguments) {
		if (resumed) {
			// With initial false, the view goes onto the back stack, so back returns to the
			// previous view.
			showView(target, arguments, false);
		}
		else {
			// delay showing views until activity is resumed
			pendingView = target;
			pendingArgs = arguments;
		}
	}
	
	@Override
	public ViewState getScanner() {
		return scanState;
	}

	public final void showView(FragmentTarget target, Bundle arguments, boolean initial) {
		Fragment fragment;
		if (target != FragmentTarget.MESSAGE) {
			fragment = getEditFragment();
		}
		else {
			MessageFragment message = getMessageFragment();
			// Arguments are handed over only when the message fragment accepts them; the edit
			// fragment gets no arguments here.
			if (arguments != null && message instanceof ArgumentReceiver) {
				message.setPendingArguments(arguments);
			}
			fragment = message;
		}
		String tag = target.getTag();
		if (fragment != null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.activity_scan_view, fragment, tag);
			// The initial view stays off the back stack, so back on it does not pop to an empty
			// container.
			if (!initial) {
				transaction.addToBackStack(null);
			}
			transaction.commit();
		}
		// refreshUi runs only for navigations, not for the initial view set in onCreate or
		// onStart.
		if (!initial) {
			refreshUi();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// test whether input form should be selected
		Form selectedForm = (Form) getIntent().getParcelableExtra(selectFormExtra);
		// A form passed in the start intent is forwarded to InputFormsActivity, which is launched
		// from here.
		if (selectedForm != null) {
			Intent intent = new Intent();
			intent.putExtra(InputFormsActivity.selectFormExtra, selectedForm);
			InputFormsActivity.launchFromActivity(this, intent);
		}

		// A fresh ViewState applies its own settings; a restored one comes from the bundle written
		// in onSaveInstanceState.
		if (savedInstanceState == null) {
			ViewState state = new ViewState();
			state.applySettings(state.settings);
			scanState = state;
		}
		else {
			scanState = ViewState.restoreState(savedInstanceState);
		}

		// The back reference is set before updateStatus, and the status starts as SERVER_ERROR
		// with INITIALIZING.
		scanState.activity = this;
		scanState.updateStatus(new ScanStatus(ScanState.SERVER_ERROR, MessageCode.INITIALIZING), null);
		setContentView(R.layout.activity_scan_view);
		refreshUi();
		super.onCreate(savedInstanceState);

		// add placeholder fragments
		getEditFragment(); getMessageFragment();
		// Lookups by tag reuse fragments the framework restored, so recreation makes no
		// duplicates; the edit view is then placed as the initial view.
		showView(FragmentTarget.EDIT, null, true);

		TApplication app = (TApplication) getApplication();
		app.onScanViewCreated();

		scannerManager = ScanManager.getInstance();

		// initialize feedback handlers
		ResponseHandler handler = this.scanController;
		// The sound player and vibrator need this context before any feedback can play.
		handler.soundPlayer.init(this);
		handler.vibrator.init(this);
	}

	public final BaseScanFragment getEditFragment() {
		if (editFragment == null) {
			// Reuses a fragment carrying the EDIT tag if the fragment manager holds one; otherwise
			// builds one for the current input form.
			editFragment = (BaseScanFragment) getFragmentManager().findFragmentByTag(FragmentTarget.EDIT.getTag());
			if (editFragment == null) {
				editFragment = BaseScanFragment.newInstance(settings.getInputForm());
			}
		}
		return editFragment;
	}

	public final MessageFragment getMessageFragment() {
		if (messageFragment == null) {
			messageFragment = (MessageFragment) getFragmentManager().findFragmentByTag(FragmentTarget.MESSAGE.getTag());
			if (messageFragment == null) {
				messageFragment = new MessageFragment();
			}
		}
		return messageFragment;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only an add-in activity registered with the connection manager unregisters here.
		if (scanState.addinEnabled) {
			ConnectionManager.getInstance().unregister(this);
		}

		// release the sound player
		SoundPlayer player = scanController.soundPlayer;
		// The media player is released and the field nulled, so the player no longer holds it.
		MediaPlayer mediaPlayer = player.mediaPlayer;
		if (mediaPlayer != null) {
			mediaPlayer.release();
			player.mediaPlayer = null;
		}

		// The application is told only when the activity is really finishing, not when it is
		// recreated, as on rotation.
		if (isFinishing()) {
			TApplication app = (TApplication) getApplication();
			app.onScanViewFinished();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing resumed makes later navigateTo calls wait in pendingView.
		resumed = false;
		if (resumeTimer != null) {
			resumeTimer.cancel();
		}
		// Disconnects the scan service that onResume may have connected.
		settings.disconnectUnitech();
	}

	/**
	 * Navigate to pending view in case it was requested while paused.
	 */
	@Override
	public void onPostResume() {
		super.onPostResume();
		// resumed is set before navigateTo so the pending view shows now instead of being stored
		// again; the slot is cleared after.
		resumed = true;
		if (pendingView != null) {
			navigateTo(pendingView, pendingArgs);
			pendingView = null;
			pendingArgs = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		suspended = false;
		submitInProgress = false;
		// A busy state left from before the pause is ended by a back press through the current
		// view.
		if (scanState.busy) {
			onBackPressed();
		}
		
		scanState.setVisible(false);
		// The Unitech scan service runs while the screen shows, when a scan device is that scanner.
		if (settings.getScanDeviceType(AppConfig.InputSource.ScanDevice1) == ScanManager.ScanSource.HW_UNITECH_PA700
				|| settings.getScanDeviceType(AppConfig.InputSource.ScanDevice2) == ScanManager.ScanSource.HW_UNITECH_PA700) {
			settings.connectUnitech();
		}
		if (scanState.addinEnabled && settings.isUseConnection()) {

			// randomized delay to avoid flooding the server
			int interval = settings.getOfflineRetryInterval() * 1000;
			// Random.nextInt needs a positive bound, so the retry interval must be at least one
			// second. Example: 10 seconds gives interval 10000 and a delay from 5000 to 14999 ms.
			int initial = new Random().nextInt(interval);
			long delay = interval / 2 + initial;
			// Each resume replaces the field with a new timer, given the delay for both of its
			// arguments; onPause cancels it.
			resumeTimer = new ScanViewTimer(this, delay, delay).start();
		}
	}

	/**
	 * Connect to active connection.
	 */
	public static void connectScanner(ScanViewActivity activity) {
		// A static entry point that only delegates to bindScanService.
		activity.bindScanService();
	}
	
	/**
	 * Enable auto connect and connect to the active connection.
	 */
	public final void bindScanService() {
		ViewState scanner = getScanner();

		// Does nothing when auto connect is already on; the device is started only on the switch
		// from off to on.
		if (!scanner.settings.isAutoConnect()) {
			scanner.settings.setAutoConnect(true);
			try {
				ConnectionManager conn = ConnectionManager.getInstance();
				conn.getHistoryState().getHost().startDevice();
			} catch (ConnectionException ex) {
				// A failed start leaves auto connect on and sets the status to SERVER_ERROR with
				// NO_SERVICE.
				scanner.updateStatus(new ScanStatus(ScanState.SERVER_ERROR, MessageCode.NO_SERVICE), null);
				ViewState.LOG.error("Internal Error: %s", ex, ex.getLocalizedMessage());
			}
		}
	}

	/**
	 * Suspend the connection listener while a service or submit is in progress,
	 * else remove it.
	 */
	@Override
	public void onStop() {
		if (scanState.addinEnabled) {
			boolean suspend = (suspended || submitInProgress);
			if (suspend) {
				ConnectionManager.getInstance().unregisterListener(this);
			}
			else {
				ConnectionManager.getInstance().unregister(this);
			}
		}
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// ViewState writes into the same bundle that onCreate restores from.
		scanState.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		ActionModeListener extended = getBackHandler();
		// The current view decides: true lets the activity's default back handling run, and false
		// keeps the back press inside the view.
		if (extended.handleBack()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onStart() {

		super.onStart();

		// adjust view according to input form
		if (editFragment != null) {
			Form oldForm = editFragment.form;
			Form newForm = settings.getInputForm();
			// Switching between a web view form and a plain form needs a new fragment, so it
			// replaces the old one as the initial view and clears the shown result; otherwise the
			// form is updated in place.
			if (oldForm.usesWebView() != newForm.usesWebView()) {
				editFragment = BaseScanFragment.newInstance(newForm);
				scanState.applyScanResult(null);
				showView(FragmentTarget.EDIT, null, true);
			}
			else {
				editFragment.updateForm(newForm, false);
			}
			// Web view forms show their own title; other forms show the application's display
			// name.
			if (newForm.usesWebView()) {
				this.setTitle(newForm.getTitle());
			}
			else {
				this.setTitle(((TApplication) this.getApplication()).getAppDisplayName());
			}
		}

		if (scanState.addinEnabled) {
			// Auto connect is synced with the settings before this activity registers with the
			// connection manager.
			settings.syncAutoConnect();
			ConnectionManager.getInstance().register(this, this);
		}
		
		// check permissions on the next main loop
		final Handler h = new Handler();
		// Posted with a 100 ms delay so the check runs after onStart has returned.
		h.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				ScanViewActivity.this.checkStoragePermissions(null);
			}
		}, 100L);
	}

	@Override
	public void onHistoryChanged() {
		// The state is refreshed first so the edit view redraws from current data.
		this.scanState.refresh();
		this.editFragment.refreshView();
		ViewState state = this.scanState;
		// Feedback plays only when the refresh changed the status.
		if (state.statusChanged) {
			ResponseHandler handler = this.scanController;
			ScanState scanStatus = state.status.getState();

			// feedback mode: 1 = sound, 2 = vibration, 3 = both
			int feedbackMode = AppConfig.parseAlertMode(handler.appConfig.getRequiredKeys()).ordinal();
			// The flags follow the alert mode ordinal; any other ordinal, such as 0, gives no
			// feedback.
			boolean playSound = false;
			boolean vibrate = false;
			if (feedbackMode == 1) {
				playSound = true;
			}
			else if (feedbackMode == 2) {
				vibrate = true;
			}
			else if (feedbackMode == 3) {
				playSound = true;
				vibrate = true;
			}
			if (playSound) {
				// The first ScanState constant plays a beep, the second and third a buzz, and any
				// later one nothing.
				int stateOrdinal = scanStatus.ordinal();
				if (stateOrdinal == 0) {
					handler.soundPlayer.playBeep();
				}
				else if (stateOrdinal == 1 || stateOrdinal == 2) {
					handler.soundPlayer.playBuzz();
				}
			}
			if (vibrate) {
				handler.vibrator.vibrate();
			}
		}
	}

	@Override
	public void onServiceSuspend() {
		// Read by onStop and cleared again in onResume.
		suspended = true;
	}

	@Override
	public boolean checkStoragePermissions(ContentType type) {
		Form form = settings.getInputForm();
		PermissionRequester requester = PermissionRequester.getInstance(this, 0, ScanViewActivity.class);
		EnumSet<Permission> permissions;
		if (type == null) {
			// Check for all permissions that are required.
			List<ContentType> typesList = form.getContentTypes();

			// Starts empty, so a form without content types requests no permissions.
			permissions = EnumSet.noneOf(Permission.class);
			for (ContentType contentType : typesList) {
				// With no type given, the union over all content types is requested, with the same
				// web view flag as the single type branch below.
				permissions.addAll(contentType.getRequiredPermissions(form.usesWebView()));
			}
		}
		else {
			permissions = type.getRequiredPermissions(form.usesWebView());
		}

		// The requester's result is returned unchanged; the directory step below does not affect
		// it.
		boolean result = requester.checkPermissionsInternal(true, true, permissions, true, false);
		if (firstStorageCheck && checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
			// create the public documents directory and make it visible to the media scanner
			PublicDocuments documents = PublicDocuments.getInstance();
			// The directory step runs only on the first call in the process and only when write
			// storage is granted, 0 being PERMISSION_GRANTED; an existing directory is left alone.
			if (!documents.directory.exists()) {
				if (!documents.directory.mkdirs()) {
					PublicDocuments.log.warn("Couldn't make dir " + documents.directory);
				}
				else {
					Context context = documents.context;
					String path = documents.directory.toString();
					File directory = new File(path);
					File tempFile = new File(directory, "temp");
					try {
						tempFile.createNewFile();
						// An empty temp file is created and handed to the media scanner so the new
						// directory becomes visible; the callback passes it on to
						// AppUtils.onTempFileScanned.
						MediaScannerConnection.scanFile(context, new String[]{tempFile.toString()}, null,
								(scannedPath, uri) -> AppUtils.onTempFileScanned(tempFile, context, scannedPath, uri));
					} catch (IOException e) {
					}
				}
			}
		}
		// Cleared after the first call whatever the outcome, so later calls skip the directory
		// step.
		firstStorageCheck = false;
		return result;
	}

	@Override
	public void onServiceConnected() {
		log.debug("+++ %s.onServiceConnected", ScanViewActivity.class.getSimpleName());
	}
}
