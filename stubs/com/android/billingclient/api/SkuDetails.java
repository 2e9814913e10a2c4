// Stand-in for Google Play Billing (not served by the registries): only the members the app calls.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the store describes them in JSON. */
public class SkuDetails {
  private final String originalJson;
  public final JSONObject json;

  public SkuDetails(String originalJson) throws JSONException {
    this.originalJson = originalJson;
    // JSON without productId or type is accepted here, unlike Play Billing, which throws
    // IllegalArgumentException.
    this.json = new JSONObject(originalJson);
  }

  public String getOriginalJson() {
    return originalJson;
  }

  public String getSku() {
    return json.optString("productId");
  }

  public String getPrice() {
    return json.optString("price");
  }

  public String getTitle() {
    return json.optString("title");
  }

  public String getDescription() {
    return json.optString("description");
  }

  @Override
  public String toString() {
    return "SkuDetails: " + originalJson;
  }
}
