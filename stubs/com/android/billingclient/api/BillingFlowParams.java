// Stand-in for Google Play Billing (not served by the registries): only the members the app calls.
package com.android.billingclient.api;

public final class BillingFlowParams {
  SkuDetails skuDetails;
  String oldSku;
  int replaceSkusProrationMode;

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private final BillingFlowParams params = new BillingFlowParams();

    public Builder setSkuDetails(SkuDetails skuDetails) {
      params.skuDetails = skuDetails;
      return this;
    }

    public Builder setOldSku(String oldSku) {
      params.oldSku = oldSku;
      return this;
    }

    public Builder setReplaceSkusProrationMode(int mode) {
      params.replaceSkusProrationMode = mode;
      return this;
    }

    /**
     * Build accepts no SkuDetails here, unlike Play Billing, which throws
     * IllegalArgumentException.
     */
    public BillingFlowParams build() {
      return params;
    }
  }
}
