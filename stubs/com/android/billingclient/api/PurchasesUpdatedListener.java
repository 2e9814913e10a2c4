// Stand-in for Google Play Billing (not served by the registries): only the members the app calls.
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
  void onPurchasesUpdated(BillingResult billingResult, java.util.List<Purchase> purchases);
}
