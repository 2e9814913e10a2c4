/*
 * Base activity that connects a billing state object, a product loader and an In-App Billing
 * broadcast receiver to a product list. onCreate fills an IabListData with the billing manager and
 * a license-check inventory, restores saved values, then calls init: setupControls, initViews,
 * updateViews(true). Subclasses must set their content view before calling onCreate, and their
 * updateViews should end in updateListView, which can restart loader 0. ProductLoader reads the
 * sorted list from the state, and onLoadFinished passes it to setItems, which fills the adapter.
 * The receiver is registered in onStart and unregistered in onStop; its events clear or record the
 * error, reload data and refresh the views.
 */
package com.milerio.android.vending.billing.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.setup.loader.AsyncListLoader;
import app.billing.BillingEnvironment;
import app.billing.BillingException;
import app.billing.LicenseItem;
import app.billing.PurchaseInventory;
import app.billing.SkuItem;
import billing.iab.ui.IabListAdapter;
import billing.iab.ui.IabListData;
import app.log.LogManager;
import app.log.Logger;

import com.milerio.android.TApplication;
import com.milerio.android.bluescanner.full.R;
import com.milerio.android.vending.billing.TIabBroadcastReceiver;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * UI for managing available In-App Billing products to purchase.
 */
public abstract class IabListActivity_Base extends Activity implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<LicenseItem>>, TIabBroadcastReceiver.IabEventListener {
	/**
	 * One static logger, shared by every instance and subclass.
	 */
	public static Logger logger = LogManager.getLogger("TEC-IT IabListActivity");

	// ==================================================================================
	// INSTANCE
	// ==================================================================================

	public IabListData state;

	// ==================================================================================
	// CONTROLS
	// ==================================================================================
	public IabListAdapter adapter;

	// ==================================================================================
	// CONTROLS
	// ==================================================================================
	public RelativeLayout layList;
	public RelativeLayout layWait;
	public ListView listView;

	public TextView titleText;
	public TextView infoText;
	public TextView emptyText;
	public TextView errorText;
	public TextView errorInListText;
    public TextView headlineText;
    public Button refreshButton;

	// ----------------------------------------------------------------------------------

	/**
	 * Reloads the products, optionally including the data from the Play Store
	 */
	public void reload(boolean bIncludeFromPlayStore) {
		// true asks the billing manager to update purchase info; false only reloads SKU details
		// through the inventory. A BillingException goes to onError, which records the message and
		// schedules a view refresh.
		try {
			if (bIncludeFromPlayStore) {
				getState().billingManager.updatePurchaseInfo();
			} else {
				getState().inventory.loadSkuDetails( false);
			}

		} catch (final BillingException e) {
			onError(e.getMessage());
		}
	}

	// ----------------------------------------------------------------------------------

	public void updateListView(boolean restartLoader) {
		// The base version shows the error message in both errorText and errorInListText.
		final boolean isListEmpty = getState().generateDataList().isEmpty();
		final String sErrorMsg = getState().error;
		logger.warn("-- updateListView: sErrorMsg=%s", sErrorMsg);
		this.emptyText.setVisibility(isListEmpty ? View.VISIBLE : View.GONE);

		this.errorText.setText(sErrorMsg);
		// state.error must be non-null; hideError sets it to "" rather than null.
		this.errorText.setVisibility(sErrorMsg.isEmpty() ? View.GONE : View.VISIBLE);
		this.errorInListText.setText(sErrorMsg);
		this.errorInListText.setVisibility(sErrorMsg.isEmpty() ? View.GONE : View.VISIBLE);

		// Restarting loader 0 makes a new ProductLoader through onCreateLoader.
		if (restartLoader) this.getLoaderManager().restartLoader(/* loader-id */0, null, this);
	}

	// ==================================================================================
	// INTERNAL
	// ==================================================================================

	public void init() {
		// Order matters: setupControls first, then initViews assigns the views, then
		// updateViews(true) reads them and starts the first loader run.
		setupControls();
		initViews();
		updateViews(true);
	}

	// ----------------------------------------------------------------------------------

	public void setupControls() {
	}

	// ----------------------------------------------------------------------------------

	public abstract void updateViews(boolean restartLoader);

	// ----------------------------------------------------------------------------------

	public abstract void initViews();

	// ----------------------------------------------------------------------------------

	public List<LicenseItem> getSortedItems() {
		// Sorts the list that generateDataList returns in place, using LicenseItemComparator, and
		// returns that same list.
		final List<LicenseItem> items = getState().generateDataList();
		Collections.sort(items, new LicenseItem.LicenseItemComparator());
		return items;
	}

	// ==================================================================================
	// ACTIVITY
	// ==================================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init instance of state object
		this.state = new IabListData();
		// The activity reference in the state is what onItemClick uses to show its toasts.
		this.state.activity = this;
		this.state.billingManager = BillingEnvironment.getInstance();
		// The inventory is created by the billing manager, with this activity passed as the second
		// argument.
		this.state.inventory = this.state.billingManager.createLicenseCheck( this.state.billingManager, this);

		// Restoring before init lets the first updateViews see the saved error, progress, wait
		// flag and button state.
		restoreState(savedInstanceState);
		init();
	}

	// ----------------------------------------------------------------------------------

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final LicenseItem item = (LicenseItem) this.listView.getItemAtPosition(position);

		// Only items whose type has ordinal 1 start a purchase flow; clicks on other items are
		// ignored.
		if (item.type.ordinal() == 1) {
			SkuItem skuItem = item.sku;
			if (skuItem != null) {
				final IabListData state = getState();
				final PurchaseInventory invetory = state.billingManager.getState();
				final SkuItem.SkuType skuType = skuItem.getType();
				// The selected SKU is kept in the state, and saveState writes it to the bundle.
				state.selectedSku = skuItem.getSku();
				// Purchase status comes from the billing manager's inventory, not from the list
				// item.
				boolean isItemPurchased = invetory.getPurchasedSkus().contains(state.selectedSku);
				switch (skuType) {
					case SUBSCRIPTION: {
						// An owned subscription still reaches changeSubscription; the toast only
						// warns.
						if (isItemPurchased) {
							Toast.makeText(state.activity, state.activity.getString(R.string.commons_billing_iab_error_subscription_already_purchased), Toast.LENGTH_LONG).show();
						}
						state.inventory.changeSubscription(skuItem);
						break;
					}
					case INAPP: {
						// An owned in-app product only gets a toast; purchaseProductSafely runs
						// only when it is not owned.
						if (isItemPurchased) {
							Toast.makeText(state.activity, state.activity.getString(R.string.commons_billing_iab_error_product_already_purchased), Toast.LENGTH_LONG).show();
						} else {
							state.inventory.purchaseProductSafely(skuItem);
						}
						break;
					}
					default:
						break;
				}
			}
		}
	}

	// ----------------------------------------------------------------------------------

	@Override
	public void onLoadFinished(Loader<List<LicenseItem>> loader, List<LicenseItem> data) {
		// Loader results always go through setItems, which refreshes the views before refilling
		// the adapter.
		setItems(data);
	}

	// ----------------------------------------------------------------------------------

	@Override
	public void onLoaderReset(Loader<List<LicenseItem>> loader) {
		// Clears the adapter on reset, so the old loader's items are not left on screen.
		if (this.adapter != null) this.adapter.clear();
	}

	// ----------------------------------------------------------------------------------

	@Override
	public void onPause() {
		super.onPause();
	}

	// ----------------------------------------------------------------------------------

	@Override
	public void onResume() {
		super.onResume();
		// Each resume refreshes purchase info, then clears infoShown so the next updateViews can
		// show the wait layout again.
		reload(true);
		infoShown = false;
	}

	// ----------------------------------------------------------------------------------

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the billing state after the framework state, under the keys used in saveState.
		saveState(outState);
	}

	// ----------------------------------------------------------------------------------

	@Override
	public void onStart() {
		super.onStart();
		logger.warn("-- onStart: m_receiver = new TIabBroadcastReceiver");
		// A new receiver is made on every start and unregistered in onStop, so events arrive only
		// while the activity is started.
		this.receiver = new TIabBroadcastReceiver(this, this);
		logger.warn("-- onStart: m_receiver.register()");
		this.receiver.register();
	}

	// ----------------------------------------------------------------------------------

	@Override
	public void onStop() {
		super.onStop();
		this.receiver.unregister();
		logger.warn("-- onStop: m_receiver.unregister()");
	}

	/**
	 * Set to true by setInfoText in IabListActivity and cleared in onResume.
	 */
	public boolean infoShown = false;

    // ==================================================================================
	// IabEventListener
	// ==================================================================================

    public Runnable refreshRunnable = () -> updateViews(false);

    /**
     * Handles broadcast events from the In-App Billing service
     *
     * @param eAction
     *            type of event
     */
	@Override
	public void onIabEvent(TIabBroadcastReceiver.IabEvent eAction) {
		// The three purchase events clear the error, reload SKU details without querying the Play
		// Store and restart the loader. DETAILS_LOADED clears the error and drops the wait layout.
		// Any other event is ignored.
		switch (eAction) {
			case OWNED_ITEMS_LOADED:
			case PURCHASES_UPDATED:
			case PURCHASE_CONSUMED:
				hideError();
				reload(false);
				updateViews(true);
				break;
			case DETAILS_LOADED:
				hideError();
				final IabListData state = getState();
				state.showWaitLayout = false;
				updateViews(true);
				break;
			default:
				break;
		}
	}

	/**
	 * Stores the message, then after 50 ms a new Timer thread posts refreshRunnable to the UI
	 * thread, so the views are updated there and not on the caller's thread.
	 */
	public void showError(String sErrorMsg) {
		logger.warn("-- showError: sErrorMsg=%s", sErrorMsg);
		getState().error = sErrorMsg;
		Timer taskTimer = new Timer();
		taskTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(refreshRunnable);
			}
		}, 50);
	}

	// ----------------------------------------------------------------------------------

	/**
	 * Handles errors from the In-App Billing service
	 *
	 * @param sErrorMsg
	 *            the error message
	 */
	@Override
	public void onError(final String sErrorMsg) {
		logger.warn("-- onError: sErrorMsg=%s", sErrorMsg);

		// When the message contains this service-not-started text, the license service is shut
		// down and started again, or licensing is started through the application if
		// getLicenseService returns null.
		if (!TextUtils.isEmpty(sErrorMsg) && sErrorMsg.contains("-1012:Google Play Service not started")) {
			logger.info("IabListActivity - error -10001:Google Play Service not started");
			logger.info("try killing Iab and restarting it");
			TApplication tApplication = ((TApplication) getApplication());
            tApplication.getLicenseService().shutdown();
			if (tApplication.getLicenseService() != null) {
                tApplication.getLicenseService().startup();
			} else {
				tApplication.startLicensing();
			}
		}
		// Every error, including the restart case, turns off the wait layout and is then shown
		// through showError.
		final IabListData state = getState();
		state.showWaitLayout = false;
		showError( sErrorMsg);
	}

	// ----------------------------------------------------------------------------------

	/**
	 * Hides the error message
	 */
	public void hideError() {
		final IabListData state = getState();
		// Only clears the stored message; callers refresh the views themselves afterwards.
		state.error = "";
		logger.warn("-- hideError: sErrorMsg=%s", "--");
	}

	// ==================================================================================
	// INTERNAL
	// ==================================================================================
	public TIabBroadcastReceiver receiver;

	// ----------------------------------------------------------------------------------

	/**
	 * Saves the current UI instance state
	 */
	public void saveState(Bundle outState) {
		IabListData state = this.state;
		// These five keys together are the saved UI state; restoreState passes the same bundle to
		// IabListData.restoreState.
		outState.putString("SKU_SELECTED", state.selectedSku);
		outState.putBoolean("SHOW_WAIT_LAYOUT", state.showWaitLayout);
		outState.putString("ERROR", state.error);
		outState.putInt("PROGRESS", state.progress);
		outState.putBoolean("BUTTON_ENABLED", state.buttonEnabled);
	}

	// ----------------------------------------------------------------------------------

	/**
	 * Restores the last UI instance state
	 */
	public void restoreState(Bundle savedInstanceState) {
		// On a first creation the bundle is null, and the IabListData defaults stay in place.
		if (savedInstanceState != null) {
			this.state.restoreState(savedInstanceState);
		}
	}

	// ----------------------------------------------------------------------------------

	/**
	 * Sets the list of products to display
	 */
	public void setItems(List<LicenseItem> items) {
		// Does nothing until setAdapter has run. A null list leaves the adapter empty after clear.
		if (this.adapter != null) {
			updateViews(false);
			this.adapter.clear();
			if (items != null) this.adapter.addAll(items);
		}
	}

	// ----------------------------------------------------------------------------------

	public void setAdapter(IabListAdapter adapter) {
		this.adapter = adapter;
	}

	// ----------------------------------------------------------------------------------

	public IabListData getState() {
		return this.state;
	}

	// ----------------------------------------------------------------------------------

	public static class ProductLoader extends AsyncListLoader<LicenseItem> {
		/**
		 * Keeps the activity so that load can read the sorted items from it.
		 */
		public IabListActivity_Base activity;

		public ProductLoader(IabListActivity_Base activity) {
			super(activity);
			this.activity = activity;
		}

		@Override
		public List<LicenseItem> load() {
			// Delegates to getSortedItems, so the loader always returns what the state's data list
			// holds at the time it loads.
			return this.activity.getSortedItems();
		}
	}
}
