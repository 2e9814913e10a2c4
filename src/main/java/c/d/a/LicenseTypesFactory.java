/*
 * Builds a LicenseTypes on the application, which reads the stored device serial at once.
 */
package c.d.a;

import com.milerio.android.TApplication;

/**
 * Creates the license and device identity holder of an application.
 */
public final class LicenseTypesFactory {

    private LicenseTypesFactory() {
    }

    public static LicenseTypes create(TApplication application) {
        return new LicenseTypes(application);
    }
}
