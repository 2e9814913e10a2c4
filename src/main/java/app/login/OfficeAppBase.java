package app.login;

import app.billing.LicenseEntry;
import app.expiry.ExpiryChecker;
import app.license.License;

import com.milerio.android.TApplication;
import com.milerio.android.bluescanner.office.ApplicationOffice;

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
		// The application must be an ApplicationOffice, otherwise this throws ClassCastException.
		return (ApplicationOffice) super.application;
	}

}
