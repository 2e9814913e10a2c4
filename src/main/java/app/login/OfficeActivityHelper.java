/*
 * A BillingController that passes its environment and activity unchanged to the superclass and
 * adds nothing.
 */
package app.login;

import android.app.Activity;

import app.billing.BillingController;
import app.billing.BillingEnvironment;

public class OfficeActivityHelper extends BillingController {

	public OfficeActivityHelper(BillingEnvironment aEnvironment, Activity aActivityProvider) {
		super(aEnvironment, aActivityProvider);
	}
}
