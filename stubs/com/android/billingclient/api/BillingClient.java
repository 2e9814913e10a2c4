// Stand-in for Google Play Billing (not served by the registries): only the members the app calls.
// It is a store with no payment: it sells nothing by itself and answers every purchase flow as
// cancelled. Only a test's own call (StandInStore) may add a product or a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {

  public static final class SkuType {
    public static final String INAPP = "inapp";
    public static final String SUBS = "subs";
  }

  public static final class FeatureType {
    public static final String SUBSCRIPTIONS = "subscriptions";
  }

  public static final class BillingResponseCode {
    public static final int SERVICE_DISCONNECTED = -1;
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int DEVELOPER_ERROR = 5;
    public static final int ERROR = 6;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int ITEM_NOT_OWNED = 8;
  }

  /** The stand-in store's account: products on sale and purchases made. Empty unless a test fills it. */
  public static final class StandInStore {
    static final Map<String, JSONObject> products = new LinkedHashMap<>();
    static final Map<String, JSONObject> purchases = new LinkedHashMap<>();
    static final List<BillingClient> clients = new ArrayList<>();

    public static synchronized void addProduct(String sku, String type, String title, String price)
        throws JSONException {
      products.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title)
          .put("price", price));
    }

    /** A test's purchase: the store tells every connected client of it. */
    public static synchronized void addPurchase(String sku) throws JSONException {
      JSONObject purchase = new JSONObject().put("productId", sku).put("purchaseToken", "token-" + sku)
          .put("purchaseState", 1).put("acknowledged", false);
      purchases.put(sku, purchase);
      List<Purchase> updated = new ArrayList<>();
      updated.add(new Purchase(purchase.toString(), ""));
      for (BillingClient client : new ArrayList<>(clients)) {
        client.post(() -> client.listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), updated));
      }
    }

    public static synchronized void reset() {
      products.clear();
      purchases.clear();
      clients.clear();
    }

    static synchronized String typeOf(String sku) {
      JSONObject product = products.get(sku);
      // A purchase whose product was never added counts as INAPP, so queryPurchases lists it under
      // that type only.
      return product == null ? SkuType.INAPP : product.optString("type");
    }
  }

  public static final class Builder {
    private PurchasesUpdatedListener listener;

    /**
     * Does nothing, and build never checks for it; Play Billing's build throws unless pending
     * purchases were enabled.
     */
    public Builder enablePendingPurchases() {
      return this;
    }

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public BillingClient build() {
      if (listener == null) {
        throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
      }
      return new BillingClient(listener);
    }
  }

  private final PurchasesUpdatedListener listener;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private boolean ready;

  BillingClient(PurchasesUpdatedListener listener) {
    this.listener = listener;
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  static BillingResult result(int code, String message) {
    return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
  }

  void post(Runnable callback) {
    handler.post(callback);
  }

  public boolean isReady() {
    return ready;
  }

  /**
   * Connects at once and always reports OK on the main thread. Play Billing binds to the Play
   * Store service and can report failure or a later disconnection.
   */
  public void startConnection(BillingClientStateListener stateListener) {
    synchronized (StandInStore.class) {
      ready = true;
      StandInStore.clients.add(this);
    }
    post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
  }

  public void endConnection() {
    synchronized (StandInStore.class) {
      ready = false;
      StandInStore.clients.remove(this);
    }
  }

  public BillingResult isFeatureSupported(String feature) {
    // Any feature name counts as supported once connected, while Play Billing can answer
    // FEATURE_NOT_SUPPORTED.
    return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED, "");
  }

  public Purchase.PurchasesResult queryPurchases(String skuType) {
    List<Purchase> found = new ArrayList<>();
    if (!ready) {
      return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, ""), found);
    }
    synchronized (StandInStore.class) {
      for (JSONObject purchase : StandInStore.purchases.values()) {
        if (StandInStore.typeOf(purchase.optString("productId")).equals(skuType)) {
          try {
            found.add(new Purchase(purchase.toString(), ""));
          } catch (JSONException e) {
            throw new IllegalStateException(e);
          }
        }
      }
    }
    return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), found);
  }

  public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
    if (!ready) {
      post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, ""), null));
      return;
    }
    List<SkuDetails> details = new ArrayList<>();
    synchronized (StandInStore.class) {
      for (String sku : params.skus) {
        JSONObject product = StandInStore.products.get(sku);
        if (product != null && product.optString("type").equals(params.skuType)) {
          try {
            details.add(new SkuDetails(product.toString()));
          } catch (JSONException e) {
            throw new IllegalStateException(e);
          }
        }
      }
    }
    post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details));
  }

  /** Nobody pays in the stand-in store: every purchase flow ends as cancelled. */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    BillingResult cancelled = result(BillingResponseCode.USER_CANCELED, "No payment in the stand-in store");
    post(() -> listener.onPurchasesUpdated(cancelled, null));
    return cancelled;
  }

  /**
   * Consuming and acknowledging run whether or not the client is connected. Play Billing answers
   * SERVICE_DISCONNECTED when the client is not ready.
   */
  public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
    int code = BillingResponseCode.ITEM_NOT_OWNED;
    synchronized (StandInStore.class) {
      for (Map.Entry<String, JSONObject> entry : StandInStore.purchases.entrySet()) {
        if (entry.getValue().optString("purchaseToken").equals(params.purchaseToken)) {
          StandInStore.purchases.remove(entry.getKey());
          code = BillingResponseCode.OK;
          break;
        }
      }
    }
    BillingResult answer = result(code, "");
    post(() -> consumeListener.onConsumeResponse(answer, params.purchaseToken));
  }

  public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
    int code = BillingResponseCode.ITEM_NOT_OWNED;
    synchronized (StandInStore.class) {
      for (JSONObject purchase : StandInStore.purchases.values()) {
        if (purchase.optString("purchaseToken").equals(params.purchaseToken)) {
          try {
            purchase.put("acknowledged", true);
          } catch (JSONException e) {
            throw new IllegalStateException(e);
          }
          code = BillingResponseCode.OK;
        }
      }
    }
    BillingResult answer = result(code, "");
    post(() -> ackListener.onAcknowledgePurchaseResponse(answer));
  }
}
