package com.milerio.android.bluescanner.demo;

import app.billing.BillingEnvironment;
import app.expiry.ExpiryChecker;
import app.core.android.scanner.demo.DemoBilling;
import app.core.android.scanner.demo.DemoExpiryChecker;

import com.milerio.android.bluescanner.TApplicationBase;
import com.milerio.android.bluescanner.full.R;

/**
 * Demo build: uses demo billing and demo expiry checking and shows the demo app name.
 */
public class ApplicationDemo extends TApplicationBase {

  @Override
  public BillingEnvironment getBillingEnvironment() {
    return BillingEnvironment.initialize(new DemoBilling(this));
  }

  @Override
  public ExpiryChecker getExpiryChecker() {
    return new DemoExpiryChecker(this);
  }

  @Override
  public String getAppName() {
    return getString(R.string.application_name_demo);
  }

}
