/*
 * Runs a dialog-style demo screen on IabListActivity_Base that lists the products, shows a
 * countdown progress bar, and has a close button and a rate button. setupControls starts a
 * CountDownTimer from the saved progress. Each tick raises state.progress and refreshes the views,
 * and the finish enables the close button, which also gates the back key. updateViews shows either
 * the list or the wait layout by state.showWaitLayout and copies progress and button state into
 * the views. A purchase update closes the screen; every other billing event goes to the base
 * class.
 */
package com.milerio.android.vending.billing.activity;

import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.billing.LicenseItem;
import billing.iab.ui.IabListAdapter;
import billing.iab.ui.IabListData;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.vending.billing.TIabBroadcastReceiver;

import java.util.List;

public class ValneMexActivityInAppBilling extends IabListActivity_Base {

	// ==================================================================================
	// CONTROLS
	// ==================================================================================

	public ProgressBar		progressBar;
	/**
	 * Enabled only when state.buttonEnabled is true, which the countdown finish sets.
	 */
	public Button			closeButton;

	// ==================================================================================
	// INTERNAL
	// ==================================================================================

	// ----------------------------------------------------------------------------------

	@Override
	public void initViews() {
		// These ids belong to the dialog layout that onCreate sets before the base onCreate calls
		// init.
		this.layList = (RelativeLayout) findViewById(R.id.commons_dialog_demo_iab_billing_iab_layList);
		this.layWait = (RelativeLayout) findViewById(R.id.commons_dialog_demo_iab_billing_layWait);
		this.titleText = (TextView) findViewById(R.id.commons_dialog_demo_iab_billing_text_billing_title);
		this.titleText.setVisibility(View.GONE);
		this.infoText = (TextView) findViewById(R.id.commons_dialog_demo_iab_billing_text_billing_txtInfo);
		// The info text here is fixed from a resource, not built from license data.
		this.infoText.setText(R.string.commons_dialog_demo_iab_billing_text_info);
		this.emptyText = (TextView) findViewById(R.id.commons_dialog_demo_iab_billing_text_billing_txtListEmpty);
		this.errorText = (TextView) findViewById(R.id.commons_dialog_demo_iab_billing_text_billing_txtError);
		// The dialog has one error line, for the list too.
		this.errorInListText = this.errorText;

		// Registered through setAdapter so that setItems and onLoaderReset can reach it.
		final IabListAdapter adapter = new IabListAdapter(this);
		this.listView = (ListView) findViewById(R.id.commons_dialog_demo_iab_billing_lvProducts);
		this.listView.setOnItemClickListener(this);
		this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		this.listView.setAdapter(adapter);
		setAdapter(adapter);
	}

	// ----------------------------------------------------------------------------------

	@Override
	public void setupControls() {
		// setupControls runs before initViews in init, so closeButton and progressBar exist by the
		// time updateViews first runs.
		this.closeButton = (Button) findViewById(R.id.commons_dialog_demo_iab_billing_button);
		this.closeButton.setOnClickListener(v -> finish());

		final Button rateButton = (Button) findViewById(R.id.commons_dialog_demo_iab_billing_button_rate);
		rateButton.setOnClickListener(v -> {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens the URI held in a string resource with ACTION_VIEW.
			intent.setData(Uri.parse(getApplicationContext().getString(R.string.commons_dialog_demo_iab_billing_rate_market)));
			startActivity(intent);
		});

		final int updateInterval = getApplicationContext().getResources().getInteger(R.integer.commons_dialog_demo_iab_billing_update_interval_int);
		final int waitTime = getApplicationContext().getResources().getInteger(R.integer.commons_dialog_demo_iab_billing_wait_time_int);

		// Integer division gives the number of ticks: for example, 10000 / 1000 gives 10 steps.
		// updateInterval must not be zero.
		final int max = waitTime / updateInterval;
		this.progressBar = (ProgressBar) findViewById(R.id.commons_dialog_demo_iab_billing_progressbar_demo);
		this.progressBar.setMax(max);

		// continue from the progress restored from a previous instance
		final int rest = waitTime - getState().progress * updateInterval;
		final CountDownTimer countDownTimer = new CountDownTimer(/* millisInFuture */rest, /* interval */updateInterval) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Each tick adds one step and refreshes without restarting the loader.
				getState().progress++;
				updateViews(false);
			}

			@Override
			public void onFinish() {
				// Forces the bar to full whatever number of ticks ran, then enables the close
				// button and the back key.
				getState().progress = progressBar.getMax();
				getState().buttonEnabled = true;
				updateViews(false);
			}
		};
		countDownTimer.start();
	}

	// ==================================================================================
	// ACTIVITY
	// ==================================================================================

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	// ----------------------------------------------------------------------------------

	@Override
	public void onBackPressed() {
		// Back does nothing until the countdown has finished and buttonEnabled is set.
		if (getState().buttonEnabled) super.onBackPressed();
	}

	// ----------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must exist before the base onCreate runs init and looks up the views.
		setContentView(R.layout.commons_dialog_demo_iab_billing);
		super.onCreate(savedInstanceState);
		// Touching outside the dialog does not close it, so the countdown cannot be skipped that
		// way.
		setFinishOnTouchOutside(false);
	}

	// ----------------------------------------------------------------------------------

	@Override
	public Loader<List<LicenseItem>> onCreateLoader(int id, Bundle args) {
		return new ProductLoader(this);
	}

	// ----------------------------------------------------------------------------------

	@Override
	public void onIabEvent(TIabBroadcastReceiver.IabEvent eAction) {
		logger.info("onIabEventReceived - eAction: " + eAction.toString());
		boolean isHandled = false;
		switch (eAction) {
			// A purchase update closes the dialog and is not passed on; every other event goes to
			// the base handler.
			case PURCHASES_UPDATED:
			    finish();
                isHandled = true;
                break;
			default:
				break;
		}
		if (!isHandled) super.onIabEvent(eAction);
	}

	// ==================================================================================
	// INTERNAL
	// ==================================================================================

	@Override
	public void updateViews(boolean restartLoader) {
		final IabListData state = getState();
		// Unlike IabListActivity, only showWaitLayout decides here; infoShown is not checked.
		final boolean isListVisible = !state.showWaitLayout;
		this.layList.setVisibility(isListVisible ? View.VISIBLE : View.GONE);
		this.layWait.setVisibility(isListVisible ? View.GONE : View.VISIBLE);

		// Progress and the close button are copied from the state on every call, so a restored
		// state shows up on the first updateViews.
		this.progressBar.setProgress(state.progress);
		this.closeButton.setEnabled(state.buttonEnabled);

		updateListView(restartLoader);
	}
}
