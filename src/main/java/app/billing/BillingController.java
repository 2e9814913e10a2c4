package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.common.AppUtils;
import app.log.Logger;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.vending.billing.TIabBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * The BillingController offers access to the billing client and delegates to
 * a BillingEnvironment.
 */
public abstract class BillingController {

  /** Logger instance */
  public static Logger LOG = BillingEnvironment.log;

  ////// Data Members

  public Activity activity;

  public BillingListener purchaseListener;

  public BillingEnvironment store;

  public Context context;

  /** Billing client */
  public BillingClient billingClient;
  
  /////// Constructors/Destructor
  
  /**
   * ctor
   * 
   * @param activity
   */
  public BillingController(BillingEnvironment store, Activity activity) {
    // keep store
    this.store = store;
    
    // keep context of the store
    this.context = store.context;

    // get BillingClient
    this.billingClient = store.getClient();

    this.activity = activity;
    this.purchaseListener = new BillingListener();
  }

  ///// PUBLIC INTERFACE

  public synchronized void loadSkuDetails(boolean bFullUpdate) {
    try {
      LOG.warn("-- loadSkuDetails: bFullUpdate=%s", bFullUpdate);
      // The SKU query runs when nothing is owned yet or a full update is requested; otherwise the
      // cached items are refreshed from the inventory and announced at once.
      if (!requireConnectedStore().hasOwnedItems() ? true : bFullUpdate) {
        BillingEnvironment store = requireConnectedStore();
        List<String> lstSkus_Inapp = store.getSkus();
        List<String> lstSkus_Subs = store.getProductIds();
        // -> response goes to #onSkuDetailsResponse(o, List)
        startQueryPurchaseDetails("inapp", lstSkus_Inapp);
        // Both queries answer separately through onSkuDetailsResponse, so each answer rebuilds the
        // stored items from its own list.
        startQueryPurchaseDetails("subs", lstSkus_Subs);
      } else {
        Map<String, SkuItem> mapDetails = getSkuDetails();
        updatePurchaseState(mapDetails);
        storeSkuDetails(mapDetails);
        sendPurchaseDetailsLoaded();
      }
    } catch (BillingException e) {
      sendError(e.getMessage());
    }
  }
  
  public synchronized void purchaseProductSafely(SkuDetails skuDetails) {
    try {
      purchaseProduct(skuDetails);
    } catch (BillingException e) {
      sendError(e.getMessage());
    }
  }

  public synchronized void changeSubscription(SkuDetails skuDetails) {
    try {
      PurchaseInventory inventory = requireConnectedStore().getState();
      List<String> lstSkus_Subscribed = new ArrayList<String>(inventory.getPurchasedSkus());
      // Only the first purchased SKU is treated as the current subscription; with none, the
      // purchase proceeds without one to replace.
      String sku_Current = lstSkus_Subscribed.size() > 0 ? (String) lstSkus_Subscribed.get(0) : null;
      purchaseSubscription(skuDetails, sku_Current);
      if (lstSkus_Subscribed.size() > 1) {
        LOG.trace("More than 1 SKUs subscribed!!! Please examine the SKU list.");
      }

    } catch (BillingException e) {
      sendError(e.getMessage());
    }
  }
  
  /**
   * This reads the store without the connection check that other accessors use.
   */
  public synchronized Map<String, SkuItem> getSkuDetails() {
    return store.getOwnedItems();
  }

  public synchronized List<SkuItem> getSkuDetailsList() {
    List<SkuItem> lst = new ArrayList<SkuItem>();
    try {
      BillingEnvironment store = requireConnectedStore();
      Map<String, SkuItem> mapDetails = store.getOwnedItems();
      for (Map.Entry<String, SkuItem> entry : mapDetails.entrySet()) {
        // Copies are returned so callers cannot change the stored items.
        lst.add(entry.getValue().copy());
      }
    } catch (BillingException e) {
      // no exception
    }
    return lst;
  }
  
  /**
   * Sends the broadcast that the purchase details are loaded.
   */
  public void sendPurchaseDetailsLoaded() {
    LOG.warn("-- sendPurchaseDetailsLoaded");
    Intent intent = new Intent(AppUtils.getQualifiedEnumName(TIabBroadcastReceiver.IabEvent.DETAILS_LOADED));
    this.context.sendBroadcast(intent);
  }
  
  /**
   * Iterates all SkuItem and set the flag of all purchased SKUs 
   * @param mapSkuDetails SkuItem map to update
   * @throws BillingException
   */
  public void updatePurchaseState(Map<String, SkuItem> mapSkuDetails) throws BillingException {
    LOG.warn("-- updatePurchaseState: mapSkuDetails=%s", mapSkuDetails);

    PurchaseInventory mInventory = requireConnectedStore().getState();
    
    Set<String> setSkus_Purchased = mInventory.getPurchasedSkus();

    for (String sProducstId : mapSkuDetails.keySet()) {
      final SkuItem skuItem = mapSkuDetails.get(sProducstId);
      if (skuItem != null) {
        // Every item is reset on each pass, so a SKU missing from the purchased set loses its
        // flag.
        skuItem.flagged = setSkus_Purchased.contains(sProducstId);
      }
    }
  }

  /**
   * Returns a copy of the last purchase if available
   */
  public synchronized List<LicenseInfo> getPurchases() {
    List<LicenseInfo> lst = new ArrayList<LicenseInfo>();
    try {
      BillingEnvironment store = requireConnectedStore();
      LicenseInfo details = store.getLicenseResult();
      if (null != details) {
        lst.add(new LicenseInfo(details));
      }
    } catch (BillingException e) {
      // no exception
    }
    return lst;
  }
  
  //////// Overwritten methods

  public synchronized void onSkuDetailsResponse(BillingResult resultStatus, List<SkuDetails> lstSkuDetails) {
    LOG.warn("-- onSkuDetailsResponse: result=%d - %s", resultStatus.getResponseCode(), resultStatus.getDebugMessage());
    LOG.warn("--                       skuDetailsList=%s", lstSkuDetails);

    try {
      // Handle query inventory
      switch (resultStatus.getResponseCode()) {
        case 1:
          LOG.warn("-- user canceled");
          break;
        default:
          sendError(String.format(
              Locale.getDefault(),
              context.getString(R.string.commons_billing_iab_error_query_inventory),
              resultStatus.getDebugMessage()));
          break;
        case 0:
          LOG.warn("-- details loaded");
          updateStatePurchaseDetailsLoaded(lstSkuDetails);
          sendPurchaseDetailsLoaded();
          break;
        case -1:
          LOG.warn("-- disconnected");
          store.startup();
          break;
      }
    } catch (BillingException e) {
      sendError(e.getMessage());
    }
  }

  /**
   * Async query for purchase details as a list of SKUs. Invokes onSkuDetailsResponse when completed.
   * 
   * @param skuType
   *          the SKU type, "inapp" or "subs"
   * @param lstSkuIds
   *          the list of sku string IDs (product id) describing the products.
   * 
   * @throws BillingException
   */
  public final void startQueryPurchaseDetails(String skuType, List<String> lstSkuIds) throws BillingException {
    LOG.warn("-- startQueryPurchaseDetails: skuType=%s", skuType);
    LOG.warn("--                      lstSkus=%s", lstSkuIds);
    // An empty SKU list sends no query and triggers no callback.
    if (!lstSkuIds.isEmpty()) {
      List<String> skusList = new ArrayList<String>(lstSkuIds);
      BillingClient client = getBillingClient();
      BillingListener listener = this.purchaseListener;
      // The answer, or the failure when the client is not ready, comes through onSkuDetailsResponse.
      client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(skuType).setSkusList(skusList).build(), listener);
    }
  }

  /**
   * Launches the billing flow for a product.
   */
  public void purchaseProduct(final SkuDetails skuDetails) throws BillingException {
    LOG.warn("-- launchPurchase_Product: skuDetails=%s", skuDetails);

    BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
        .setOldSku(null).setReplaceSkusProrationMode(0).build();

    // A plain product purchase passes no SKU to replace and a change mode of 0.
    getBillingClient().launchBillingFlow(activity, purchaseParams);
  }

  /**
   * @return the store
   */
  public BillingEnvironment requireConnectedStore() throws BillingException {
    BillingEnvironment store = this.store;
    if (!store.isClientCreated()) {
      throw new BillingException(context.getString(R.string.commons_billing_iab_error_not_connected));
    }
    return store;
  }

  /**
   * Launches the billing flow for a subscription. If a current subscription
   * is given, it is passed along as the one to replace.
   * 
   * @param skuDetails
   * @param sku_Current SKU of the subscription to change, may be empty
   * @throws BillingException
   */
  public void purchaseSubscription(final SkuDetails skuDetails, final String sku_Current) throws BillingException {
    LOG.warn("-- launchPurchase_Subscription: skuDetails=%s", skuDetails);
    LOG.warn("--                              sku_Current=%s", sku_Current);
    final boolean bOldProductAvailable = !TextUtils.isEmpty(sku_Current);
    // Mode 1 and the old SKU are passed only when a current subscription exists; otherwise 0 and
    // null, as for a plain product.
    int purchaseChange = bOldProductAvailable ? 1 : 0;
    final String sUpgradeProduct = bOldProductAvailable ? sku_Current : null;
    BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
        .setOldSku(sUpgradeProduct).setReplaceSkusProrationMode(purchaseChange).build();

    getBillingClient().launchBillingFlow(activity, purchaseParams);
  }

  /**
   * Iterates all SkuItems and set the SkuDetails (from the given list of SkuDetails).
   * 
   * @throws BillingException
   */
  public void updateStatePurchaseDetailsLoaded(List<SkuDetails> lstSkuDetails) throws BillingException {
    LOG.warn("-- updateState_PurchaseDetailsLoaded: skuDetailsList=%s", lstSkuDetails);
    Map<String, SkuDetails> mapDetails = new HashMap<String, SkuDetails>();
    // If two details share a product id, the later one wins.
    for (final SkuDetails skuDetails : lstSkuDetails) {
      mapDetails.put(skuDetails.getSku(), skuDetails);
    }
    LOG.warn("-- mapDetails=%s", mapDetails);
    Map<String, SkuItem> mapResult = new HashMap<String, SkuItem>();

    SkuDetails skuDetails;
    SkuItem skuItem;
    int iCount = 0;

    // process in-app SKUs
    for (String sku : requireConnectedStore().getSkus()) {
      if (mapDetails.containsKey(sku)) {
        skuDetails = mapDetails.get(sku);
        skuItem = null;
        if (null != skuDetails) {
          try {
            skuItem = new SkuItem(skuDetails, iCount);
          } catch (JSONException e) {
            // invalid details are skipped
          }
        }
        // The position counter advances even when parsing fails, so positions stay tied to the
        // configured SKU order; in-app SKUs come before subscriptions, e.g. two in-app SKUs give
        // the first subscription position 2.
        iCount++;
        if (null != skuItem) {
          mapResult.put(sku, skuItem);
        }
      }
    }
    // process subscription SKUs
    for (String sku : requireConnectedStore().getProductIds()) {
      if (mapDetails.containsKey(sku)) {
        skuDetails = mapDetails.get(sku);
        skuItem = null;
        if (null != skuDetails) {
          try {
            skuItem = new SkuItem(skuDetails, iCount);
          } catch (JSONException e) {
            // invalid details are skipped
          }
        }
        iCount++;
        if (null != skuItem) {
          mapResult.put(sku, skuItem);
        }
      }
    }
    
    LOG.warn("-- mapResult=%s", mapResult);
    // Flags are set before the items are stored, so stored items always carry the current purchase
    // state.
    updatePurchaseState(mapResult);
    storeSkuDetails(mapResult);
  }
    
  public void sendError(String sMsg) {
    LOG.warn("-- sendError: sMsg=%s", sMsg);
    Intent intent = new Intent(AppUtils.getQualifiedEnumName(TIabBroadcastReceiver.IabEvent.ERROR));
    intent.putExtra(TIabBroadcastReceiver.EXTRA_MESSAGE, sMsg);
    this.context.sendBroadcast(intent);
  }
  
  /**
   * Handles an updated purchase
   * @param resultStatus The result status of the update
   * @param list List of updated purchases if present
   */
  public synchronized void dispatchPurchaseUpdate(BillingResult resultStatus, List<Purchase> list) {
    try {
      this.requireConnectedStore().onPurchasesUpdated(resultStatus, list);
    } catch (BillingException e) {
      sendError(e.getMessage());
    }
  }
  
  /**
   * The check is on the store, while the returned client is the one taken when this controller was
   * built.
   */
  public BillingClient getBillingClient() throws BillingException {
    BillingEnvironment store = this.store;
    if (!store.isClientCreated()) {
      throw new BillingException(context.getString(R.string.commons_billing_iab_error_not_connected));
    }
    return this.billingClient;
  }

  public synchronized void storeSkuDetails(Map<String, SkuItem> mapSkuDetails) {
    store.addOwnedItems(mapSkuDetails);
  }
    
  ////// BillingListener

  /**
   * Listener for billing client callbacks.
   */
  public class BillingListener implements PurchasesUpdatedListener, SkuDetailsResponseListener {

    ///// PUBLIC Interface of UpdateListener

    /**
     * Dispatches purchase updates to the controller.
     */
    @Override
    public void onPurchasesUpdated(BillingResult resultStatus, List<Purchase> purchases) {
      // Purchase updates reach the controller through a synchronized method, so they are
      // serialized with the other public calls.
      dispatchPurchaseUpdate(resultStatus, purchases);
    }

    @Override
    public void onSkuDetailsResponse(BillingResult resultStatus, List<SkuDetails> details) {
      BillingController.this.onSkuDetailsResponse(resultStatus, details);
    }
  }
}
