// Stand-in for Google Play Billing (not served by the registries): only the members the app calls.
package com.android.billingclient.api;

public final class ConsumeParams {
  String purchaseToken;
  String developerPayload;

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private final ConsumeParams params = new ConsumeParams();

    public Builder setPurchaseToken(String purchaseToken) {
      params.purchaseToken = purchaseToken;
      return this;
    }

    public Builder setDeveloperPayload(String developerPayload) {
      params.developerPayload = developerPayload;
      return this;
    }

    /**
     * Build accepts an unset purchase token here, unlike Play Billing, which throws.
     */
    public ConsumeParams build() {
      return params;
    }
  }
}
