/*
 * Holds one application-wide snapshot of the name, product name and version, read from the
 * TApplication when it is constructed. ApplicationSetup.init stores it in the static field, and
 * getInstance hands it out after that.
 */
package app;

import com.milerio.android.TApplication;

/**
 * The application's name and version, filled once at start from the Application.
 */
public class AppInfo {

    /**
     * Public and written directly by ApplicationSetup.init; it stays null until then.
     */
    public static AppInfo instance;

    /** Displayed application name. */
    public final String name;
    /** Product name used for licensing and rating texts. */
    public final String productName;
    public final String versionName;
    public final int versionCode;

    public AppInfo(TApplication application) {
        this.name = application.getAppDisplayName();
        this.productName = application.getName();
        this.versionName = application.getVersionName();
        this.versionCode = application.getVersionCode();
    }

    /**
     * Fails loudly instead of returning null when called before ApplicationSetup.init.
     */
    public static AppInfo getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Internal Error: AppInfo must be created before use!");
        }
        return instance;
    }
}
