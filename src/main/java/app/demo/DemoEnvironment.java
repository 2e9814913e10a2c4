/*
 * Billing environment that lists one full-version SKU and no product or subscription ids, and
 * hands out DemoController and DemoRunner as its controller and inventory. The getters return the
 * live lists, so callers that add to them change this environment.
 */
package app.demo;

import android.app.Activity;
import android.content.Context;

import app.billing.BillingController;
import app.billing.BillingEnvironment;
import app.billing.PurchaseInventory;

import com.milerio.android.TApplication;

import java.util.ArrayList;
import java.util.List;

public class DemoEnvironment extends BillingEnvironment
{
    public List<String> fullVersionIds = new ArrayList<String>();
    public List<String> extraIds;
    public List<String> otherIds;

    public DemoEnvironment(Context context)
    {
        super(context);

        // getSkus returns this list, so this single entry is the whole SKU set.
        this.fullVersionIds.add("com.milerio.android.bluescanner.full");
        this.extraIds = new ArrayList<String>();
        this.otherIds = new ArrayList<String>();
    }

    @Override
    public BillingController createLicenseCheck(final BillingEnvironment environment, final Activity activity)
    {
        return new DemoController(environment, activity);
    }

    @Override
    public PurchaseInventory createIabState()
    {
        return new DemoRunner();
    }

    @Override
    public List<String> getSkus() { return fullVersionIds; }

    /**
     * The context passed to the constructor must be a TApplication, or this cast fails.
     */
    @Override
    public String getPublicKey() { return ((TApplication)context).decryptLicenseData(); }

    @Override
    public List<String> getProductIds() { return extraIds; }

    @Override
    public List<String> getSubscriptionIds() { return otherIds; }
}
