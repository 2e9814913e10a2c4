/*
 * Supplies license objects for the expiry check: a blank LicenseEntry as the default, and the
 * license already held whenever one exists.
 */
package app.demo;

import app.billing.LicenseEntry;
import app.expiry.ExpiryChecker;
import app.license.License;

import com.milerio.android.TApplication;
import com.milerio.android.bluescanner.demo.ApplicationDemo;

public class DemoApplication extends ExpiryChecker
{
    public DemoApplication(TApplication application)
    {
        super(application);
    }

    @Override
    public LicenseEntry createDefaultLicense()
    {
        return new LicenseEntry();
    }

    @Override
    public TApplication getApplication()
    {
        return (ApplicationDemo) this.application ;
    }

    @Override
    public License<String> createLicense()
    {
        // Reuses the license already held; only when getLicense returns null does the superclass
        // build a new one.
        License<String> license = getLicense();

        return (license!=null)
            ? license
            : super.createLicense();
    }
}
