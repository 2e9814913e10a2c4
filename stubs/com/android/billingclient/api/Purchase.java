// Stand-in for Google Play Billing (not served by the registries): only the members the app calls.
package com.android.billingclient.api;

import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store describes it in JSON. */
public class Purchase {
  private final String originalJson;
  private final String signature;
  private final JSONObject json;

  public Purchase(String originalJson, String signature) throws JSONException {
    this.originalJson = originalJson;
    this.signature = signature;
    this.json = new JSONObject(originalJson);
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSignature() {
    return signature;
  }

  public String getSku() {
    return json.optString("productId");
  }

  public String getPurchaseToken() {
    return json.optString("purchaseToken", json.optString("token"));
  }

  public long getPurchaseTime() {
    return json.optLong("purchaseTime");
  }

  /**
   * The stored state comes back raw here, whereas Play Billing maps a stored 4 to PENDING (2) and
   * every other value to PURCHASED (1).
   */
  public int getPurchaseState() {
    return json.optInt("purchaseState", 1);
  }

  public boolean isAcknowledged() {
    return json.optBoolean("acknowledged", true);
  }

  @Override
  public String toString() {
    return "Purchase. Json: " + originalJson;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Purchase && originalJson.equals(((Purchase) other).originalJson);
  }

  @Override
  public int hashCode() {
    return originalJson.hashCode();
  }

  /** Result of a purchases query. */
  public static class PurchasesResult {
    private final BillingResult billingResult;
    private final List<Purchase> purchases;

    public PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
      this.billingResult = billingResult;
      this.purchases = purchases;
    }

    public int getResponseCode() {
      return billingResult.getResponseCode();
    }

    public BillingResult getBillingResult() {
      return billingResult;
    }

    public List<Purchase> getPurchasesList() {
      return purchases;
    }
  }
}
