/*
 * Keeps verified purchases keyed by SKU, along with the product, subscription and pending ID lists
 * that the verifier installs. It also turns a matching purchase into license data for
 * LicenseEntry. The verifier clears and refills it, and LicenseEntry.validate reads it through
 * validate, which checks IDs in list order. Accessors and mutators synchronize on the instance,
 * but most getters return the live collections rather than copies.
 */
package app.billing;

import com.android.billingclient.api.Purchase;

import app.log.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * This class is responsible for handling Billing subscriptions inventory
 */
public class PurchaseInventory {

    public static Logger log = BillingEnvironment.log;

    /**
     * Keyed by Purchase.getSku, so a second purchase of the same SKU replaces the first.
     */
    public Map<String, Purchase> purchases = new HashMap<String, Purchase>();
    public List<String> skuList = new ArrayList<String>();
    public List<String> subscriptions = new ArrayList<String>();
    public List<String> pendingSkus = new ArrayList<String>();

    /*
     * Public methods
     */
    public boolean validate(LicenseEntry license) {
        // Every product and subscription of the inventory counts.
        List<String> productIds = new ArrayList<String>(getSkuList());
        productIds.addAll(getSubscriptions());
        return validate(license, productIds);
    }

    public boolean validate(LicenseEntry license, List<String> productIds) {
        boolean success = false;

        // The first ID with a non-null stored purchase wins and ends the loop; an empty ID list
        // goes straight to the failure branch.
        for (String productId : productIds) {
            Map<String, Purchase> inventory = getPurchases();

            if (inventory.containsKey(productId)) {
                Purchase purchase = inventory.get(productId);
                if (purchase != null) {
                    String data = purchase.getSku();
                    long purchaseTime = purchase.getPurchaseTime();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(purchaseTime);
                    // Calendar adds 30 calendar years to the purchase time rather than a fixed
                    // count of milliseconds, so leap days are accounted for.
                    calendar.add(Calendar.YEAR, 30);
                    long expiry = calendar.getTimeInMillis();

                    license.m_data = data;
                    license.m_expiry = expiry;
                    license.m_message = null;

                    success = true;

                    log.warn("-- %s: Validate succeeded (%s)", this.getClass().getSimpleName(), productId);
                    break;
                }
            }
        }

        // Failure handling...
        if (! success) {
            // Failure wipes any data that an earlier successful call left in the entry.
            license.m_data = null;
            license.m_expiry = -1L;
            license.m_message = "No license available";

            log.error("-- %s: Validate failed", this.getClass().getSimpleName());
        }

        return success;
    }

    public synchronized List<String> getSkuList() {
        return this.skuList;
    }

    public synchronized Set<String> getPurchasedSkus() {
        // Unlike the other getters, this returns a new set, so callers can iterate it while the
        // map changes.
        return new HashSet<String>(this.purchases.keySet());
    }

    public synchronized Map<String, Purchase> getPurchases() {
        return this.purchases;
    }

    public synchronized List<String> getSubscriptions() {
        return this.subscriptions;
    }

    public synchronized List<String> getPendingSkus() {
        return this.pendingSkus;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Purchases: ").append(this.purchases).append("\n");

        return sb.toString();
    }

    public synchronized void setSkuList(List<String> skuList) {
        this.skuList = skuList;
    }

    public synchronized void setSubscriptions(List<String> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public synchronized void setPendingSkus(List<String> pendingSkus) {
        this.pendingSkus = pendingSkus;
    }

    public synchronized void clear() {
        // Only the purchase map is emptied; the ID lists stay until their setters replace them.
        this.purchases.clear();
    }

    public synchronized void addPurchase(Purchase purchase) {
        this.purchases.put(purchase.getSku(), purchase);
    }
}
