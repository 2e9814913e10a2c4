/*
 * Holds the state shared by the billing list screen: the billing objects, the selected SKU, flags
 * for the wait layout and the button, an error text and progress. restoreState reloads the plain
 * fields from a saved Bundle. generateDataList builds the adapter's rows from inventory, so
 * inventory must be set before that call.
 */
package billing.iab.ui;

import android.app.Activity;
import android.os.Bundle;

import app.billing.BillingController;
import app.billing.BillingEnvironment;
import app.billing.LicenseInfo;
import app.billing.LicenseItem;
import app.billing.SkuItem;
import app.log.Logger;

import com.milerio.android.vending.billing.activity.IabListActivity_Base;

import java.util.ArrayList;
import java.util.List;

public class IabListData {

    public static Logger logger = IabListActivity_Base.logger;
    
    public Activity activity = null;
    public BillingEnvironment billingManager = null;
    public BillingController inventory = null;
    public String selectedSku = "";
    public boolean showWaitLayout = true;
    public String error = "";
    public boolean buttonEnabled = false;
    public int progress = 0;
    
    public void restoreState(Bundle savedInstanceState) {

        // Bundle.getString gives null for a missing key, so selectedSku and error can become null
        // here. showWaitLayout falls back to false, not to its field default of true.
        selectedSku = savedInstanceState.getString("SKU_SELECTED");
        showWaitLayout = savedInstanceState.getBoolean("SHOW_WAIT_LAYOUT");
        error = savedInstanceState.getString("ERROR");
        progress = savedInstanceState.getInt("PROGRESS", 0);
        buttonEnabled = savedInstanceState.getBoolean("BUTTON_ENABLED", false);
    }
    
    /**
     * SKU rows come first in store order, followed by the owned licenses. A null inventory or a
     * null list from either call throws.
     */
    public List<LicenseItem> generateDataList() {

        List<LicenseItem> items = new ArrayList<>();

        List<SkuItem> skuDetailsList = inventory.getSkuDetailsList();
        logger.warn("-- generateDataList: SKU Details=%s", skuDetailsList);
        for (SkuItem sku : skuDetailsList) {
            items.add(new LicenseItem(sku));
        }
        
        List<LicenseInfo> purcharsePurchases = inventory.getPurchases();
        for (LicenseInfo license : purcharsePurchases) {
            items.add(new LicenseItem(license));
        }

        return items;
    }
}
