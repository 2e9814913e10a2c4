/*
 * Hosts the start fragment as the activity's whole content and forwards the fragment's listener
 * calls back to it. The fragment is added once and found again after recreation. Its background
 * task starts after creation, and back presses go to the fragment first.
 */
package com.milerio.android.bluescanner.start;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import app.log.LogManager;
import app.log.Logger;
import app.start.StartViewFragment;
import app.wizard.base.ActionModeListener;

/**
 * The app's start screen: it shows the {@link StartViewFragment}.
 */
public class StartViewActivity extends Activity implements StartViewFragment.StartViewListener {

	public static final Logger LOG = LogManager.getLogger("ACME StartView");

	public StartViewFragment startView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a fresh start the fragment is added; after recreation the fragment manager has
		// already restored it, so it is looked up instead of adding a second copy.
		if (savedInstanceState == null) {
			startView = new StartViewFragment();
			getFragmentManager().beginTransaction().replace(android.R.id.content, startView).commit();
		} else {
			startView = (StartViewFragment) getFragmentManager().findFragmentById(android.R.id.content);
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs on every creation, so a recreated activity starts the fragment's background task
		// again.
		startView.startBackgroundTask();
	}

	@Override
	public void refreshUi() {
		startView.updateButtons();
	}

	@Override
	public ActionModeListener getBackHandler() {
		Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
		return (ActionModeListener) fragment;
	}

	/** The first back only warns; the second, soon after, leaves the app. */
	@Override
	public void onBackPressed() {
		if (getBackHandler().handleBack()) {
			super.onBackPressed();
		}
	}
}
