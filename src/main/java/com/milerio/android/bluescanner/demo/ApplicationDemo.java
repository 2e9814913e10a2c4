/*
 * Configures the application for the demo build: the billing environment and expiry checker are
 * demo implementations, and the display name comes from the demo string resource.
 */
package com.milerio.android.bluescanner.demo;

import app.billing.BillingEnvironment;
import app.expiry.ExpiryChecker;
import app.demo.DemoApplication;
import app.demo.DemoEnvironment;

import com.milerio.android.bluescanner.TApplicationBase;
import com.milerio.android.bluescanner.full.R;

public class ApplicationDemo extends TApplicationBase {

  @Override
  public BillingEnvironment createLicenseService() {
    // The demo environment is passed through BillingEnvironment.initialize rather than returned
    // directly.
    return BillingEnvironment.initialize(new DemoEnvironment(this));
  }

  @Override
  public ExpiryChecker createLicenseValidator() {
    return new DemoApplication(this);
  }

  @Override
  public String getAppDisplayName() {
    return getString(R.string.application_name_demo);
  }

}
