package app.login;

import app.billing.LicenseEntry;
import app.expiry.ExpiryChecker;
import app.license.License;

import com.milerio.android.TApplication;

/**
 * Expiry checker for the office application.
 */
public class OfficeAppBase extends ExpiryChecker {


	/**
	 * @param aApplaction a TApplication object
	 * 
	 */
	public OfficeAppBase(TApplication aApplaction) {
		super(aApplaction);
	}

	@Override
	public License<String> createLicense() {
		License<String> license = getLicense();
		// Repeated calls return the same license rather than building a new one.
		if (license != null) return license;			// reuse the existing license
		return super.createLicense();
	}

	@Override
	public LicenseEntry createDefaultLicense() {
		return new LicenseEntry();
	}

	@Override
	public TApplication getApplication() {
		// The office flavour's Application is not in the tree; any TApplication serves.
		return (TApplication) super.application;
	}

}
