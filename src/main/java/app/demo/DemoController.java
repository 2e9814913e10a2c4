/*
 * Billing controller that adds nothing to BillingController; DemoEnvironment returns it as its
 * controller type.
 */
package app.demo;

import android.app.Activity;

import app.billing.BillingController;
import app.billing.BillingEnvironment;

public class DemoController extends BillingController
{
    public DemoController(BillingEnvironment environment, Activity activity)
    {
        super(environment, activity);
    }
}
