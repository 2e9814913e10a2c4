/*
 * Validates a license entry against the subscriptions and the pending SKUs together, by merging
 * both lists and passing them to the two-argument validate.
 */
package app.login;

import app.billing.LicenseEntry;
import app.billing.PurchaseInventory;

import java.util.ArrayList;
import java.util.List;

public class OfficeAccessChecker extends PurchaseInventory {

	/*
	 * (non-Javadoc)
	 * 
	 * @see app.billing.PurchaseInventory#fillEntry(app.billing.LicenseEntry)
	 */
	@Override
	public synchronized boolean validate(LicenseEntry aEntry) {
		List<String> scans = new ArrayList<String>();
		scans.addAll(getSubscriptions());
		scans.addAll(getPendingSkus());
		return validate(aEntry, scans);
	}
}
