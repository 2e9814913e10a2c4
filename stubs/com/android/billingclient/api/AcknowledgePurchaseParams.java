// Stand-in for Google Play Billing (not served by the registries): only the members the app calls.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
  String purchaseToken;
  String developerPayload;

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

    public Builder setPurchaseToken(String purchaseToken) {
      params.purchaseToken = purchaseToken;
      return this;
    }

    public Builder setDeveloperPayload(String developerPayload) {
      params.developerPayload = developerPayload;
      return this;
    }

    /**
     * Accepts a missing purchase token here, while Play Billing's build throws
     * IllegalArgumentException.
     */
    public AcknowledgePurchaseParams build() {
      return params;
    }
  }
}
