/*
 * Supplies the billing framework with this flavour's product lists, key and factories. The
 * controller factory yields an OfficeActivityHelper and the inventory factory an
 * OfficeAccessChecker. The product and subscription queries return lists filled in the
 * constructor.
 */
package app.login;

import android.app.Activity;
import android.content.Context;

import app.billing.BillingController;
import app.billing.BillingEnvironment;
import app.billing.PurchaseInventory;

import com.milerio.android.TApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Billing environment with the office product and test IDs.
 */
public class OfficeSettings extends BillingEnvironment {

	/** List of known SKUs */
	public List<String> addins;
	public List<String> prodIds;
	public List<String> testIds;

	/**
	 * @param aContext a Context object
	 */
	public OfficeSettings(Context aContext) {
		super(aContext);

		// Stays empty in this constructor, so getSkus returns an empty list unless something adds
		// to this public field.
		addins = new ArrayList<String>();
		// List of product IDs
		prodIds = new ArrayList<String>();
		prodIds.add("com.milerio.android.bluescanner.office.prod_000001_a");
		prodIds.add("com.milerio.android.bluescanner.office.prod_000001_b");
		prodIds.add("com.milerio.android.bluescanner.office.prod_000001_c");

		// List of test product IDs
		testIds = new ArrayList<String>();
		testIds.add("com.milerio.android.bluescanner.office.test_01");
		testIds.add("com.milerio.android.bluescanner.office.test_02");
		testIds.add("com.milerio.android.bluescanner.office.test_03");

	}

	@Override
	public BillingController createLicenseCheck(BillingEnvironment aEnvironment, Activity aActivity) {
		return new OfficeActivityHelper(aEnvironment, aActivity);
	}

	@Override
	public PurchaseInventory createIabState() {
		return new OfficeAccessChecker();
	}

	@Override
	public List<String> getSkus() {
		return addins;
	}

	@Override
	public String getPublicKey() {
		// Requires the environment's context to be a TApplication, else the cast throws
		// ClassCastException.
		return ((TApplication) context).decryptLicenseData();
	}

	@Override
	public PurchaseInventory getState() {
		return (OfficeAccessChecker) super.getState();
	}

	@Override
	public List<String> getProductIds() {
		return prodIds;
	}

	@Override
	public List<String> getSubscriptionIds() {
		// Subscription queries are answered with the test ID list.
		return testIds;
	}

}
