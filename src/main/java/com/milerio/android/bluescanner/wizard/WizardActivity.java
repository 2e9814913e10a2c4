package com.milerio.android.bluescanner.wizard;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import app.common.AppUtils;
import app.config.AppConfig;
import app.log.LogManager;
import app.log.Logger;
import app.login.OfficeLoginManager;
import app.scanner.ZxingScanner;
import app.scanner.settings.BluescannerPreferences;
import app.wizard.base.ActionModeListener;
import app.wizard.fragments.ConnectionFragment;
import app.wizard.fragments.ConnectionSettings;
import app.wizard.fragments.EnterCodeFragment;
import app.wizard.fragments.LoginMethodFragment;
import app.wizard.fragments.SaveFragment;
import app.wizard.fragments.ScanDestinationFragment;
import app.wizard.fragments.SettingsFragment;
import app.wizard.fragments.SslFragment;
import app.wizard.fragments.WaitingCallback;
import app.wizard.fragments.WaitingFragment;
import scan.manager.ScanManager;
import scan.model.ResultExtra;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.scanview.ScanViewActivity;

/**
 * The connection setup wizard. Each page is a fragment that names the page that follows; the
 * wizard state is applied to the settings at the end.
 */
public class WizardActivity extends Activity implements ScanDestinationFragment.ScanDestinationListener,
		ConnectionFragment.ConnectionListener, SettingsFragment.SettingsListener, SslFragment.SslListener,
		SaveFragment.SaveListener, LoginMethodFragment.LoginMethodListener, EnterCodeFragment.EnterCodeListener,
		WaitingFragment.WaitingListener, OfficeLoginManager.LoginListener {

	public static final Logger LOG = LogManager.getLogger("ACME Wizard");

	/** Extra: the wizard runs at the app's start, so the scan screen follows it. */
	public static final String startupExtra = AppUtils.getQualifiedName(WizardActivity.class, "EXTRA_STARTUP");

	public enum WizardPage {
		SCAN_DESTINATION(ScanDestinationFragment.class),
		CONNECTION(ConnectionFragment.class),
		SETTINGS(SettingsFragment.class),
		SSL(SslFragment.class),
		SAVE(SaveFragment.class),
		LOGIN_METHOD(LoginMethodFragment.class),
		ENTER_CODE(EnterCodeFragment.class),
		WAITING(WaitingFragment.class);

		public final Class<? extends Fragment> fragmentClass;

		WizardPage(Class<? extends Fragment> fragmentClass) {
			this.fragmentClass = fragmentClass;
		}
	}

	public ConnectionSettings wizardState = null;
	public OfficeLoginManager loginManager = null;
	public boolean goBackIfFailed = false;

	public static void startWizard(Fragment fragment, Intent intent) {
		Intent start = (intent != null) ? intent : new Intent();
		start.setClass(fragment.getActivity(), WizardActivity.class);
		fragment.startActivity(start);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard);
		AppConfig config = AppConfig.getInstance();
		if (savedInstanceState != null) {
			wizardState = ConnectionSettings.fromBundle(savedInstanceState);
		} else {
			wizardState = ConnectionSettings.create(this, config.getAppMode());
			// The office add-in is reached by logging in; the other modes choose a connection.
			showPage(config.getAppMode() == AppConfig.AppMode.OFFICE ? WizardPage.LOGIN_METHOD : WizardPage.SCAN_DESTINATION, true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		wizardState.saveTo(outState);
	}

	@Override
	public void onDestroy() {
		if (loginManager != null) {
			loginManager.shutdown();
		}
		super.onDestroy();
	}

	public final void showPage(WizardPage page, boolean initial) {
		LOG.debug("showPage(%s)", page);
		Fragment fragment;
		try {
			fragment = page.fragmentClass.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Internal Error: wizard page " + page, e);
		}
		android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.activity_wizard, fragment, page.name());
		if (!initial) {
			transaction.addToBackStack(page.name());
		}
		transaction.commit();
	}

	@Override
	public void goToStep(WizardPage page) {
		showPage(page, false);
	}

	@Override
	public ConnectionSettings getWizardState() {
		return wizardState;
	}

	@Override
	public ActionModeListener getBackHandler() {
		Fragment fragment = getFragmentManager().findFragmentById(R.id.activity_wizard);
		return (fragment instanceof ActionModeListener) ? (ActionModeListener) fragment : null;
	}

	/** The camera's answer to the login page's QR code scan goes to the scanner that asked for it. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ResultExtra engine = ScanManager.getInstance().engine;
		if (!(engine instanceof ZxingScanner) || !((ZxingScanner) engine).handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		ActionModeListener page = getBackHandler();
		if (page == null || page.handleBack()) {
			// back returns to the previous page, and leaves the wizard from the first
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				getFragmentManager().popBackStack();
			} else {
				super.onBackPressed();
			}
		}
	}

	/** A page is done with the wizard state: the wizard ends with it. */
	@Override
	public void refreshUi() {
		finishWizard();
	}

	@Override
	public void finishWizard() {
		AppConfig config = AppConfig.getInstance();
		config.applySetup(wizardState);
		// "Always" keeps the settings, so the wizard is not offered at the next start.
		config.preferences.putBoolean(BluescannerPreferences.ASK_FOR_SETTINGS_KEY, Boolean.valueOf(!wizardState.scanEnabled));
		if (getIntent().getBooleanExtra(startupExtra, false)) {
			Intent scanView = new Intent(this, ScanViewActivity.class);
			scanView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(scanView);
		}
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void submitCode(String code, boolean goBackIfFailed) {
		this.goBackIfFailed = goBackIfFailed;
		if (loginManager == null) {
			loginManager = new OfficeLoginManager(this, wizardState, this);
		}
		goToStep(WizardPage.WAITING);
		loginManager.sendLoginData(code, true);
	}

	@Override
	public void onBarcodeUnavailable() {
		goToStep(WizardPage.ENTER_CODE);
	}

	@Override
	public void cancelLogin() {
		// The waiting page lets the back key return to the previous page.
		if (loginManager != null) {
			loginManager.shutdown();
		}
	}

	@Override
	public void onStateChanged(ConnectionSettings.ConnectionState state) {
		switch (state) {
			case DATA_RECEIVED:
				wizardState.scanEnabled = true;
				finishWizard();
				break;
			case ERROR:
			case CLOSED:
				if (goBackIfFailed) {
					getFragmentManager().popBackStack();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onMessage(String message) {
		wizardState.statusText = message;
		// The page that shows redraws from the state; the code page shows the login's message
		// (ConnectionSettings.message) as its error.
		Fragment page = getFragmentManager().findFragmentById(R.id.activity_wizard);
		if (page instanceof WaitingCallback) {
			((WaitingCallback) page).onStateChanged();
		} else if (page instanceof EnterCodeFragment) {
			wizardState.message = message;
			((EnterCodeFragment) page).updateView();
		}
	}
}
