/*
 * Must run before AppInfo.getInstance, which throws otherwise; each call replaces the stored
 * AppInfo with a new one.
 */
package c.d.a;

import app.AppInfo;

import com.milerio.android.TApplication;

/**
 * Start-up hook of the application: sets up the application-wide information.
 */
public final class ApplicationSetup {

    private ApplicationSetup() {
    }

    public static void init(TApplication application) {
        AppInfo.instance = new AppInfo(application);
    }
}
