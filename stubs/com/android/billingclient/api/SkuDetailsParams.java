// Stand-in for Google Play Billing (not served by the registries): only the members the app calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
  String skuType;
  List<String> skus = new ArrayList<>();

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private final SkuDetailsParams params = new SkuDetailsParams();

    public Builder setSkusList(List<String> skus) {
      params.skus = new ArrayList<>(skus);
      return this;
    }

    public Builder setType(String skuType) {
      params.skuType = skuType;
      return this;
    }

    /**
     * Build accepts an unset SKU type here, unlike Play Billing, which throws.
     */
    public SkuDetailsParams build() {
      return params;
    }
  }
}
