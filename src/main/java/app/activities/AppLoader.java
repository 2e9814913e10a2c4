package app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import app.log.Logger;
import app.log.LogManager;
import com.obmeren.barcode.camera.scan.ScanOptionRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Task loading the application list.
 */
public class AppLoader implements Runnable {

  /**
   * Listener interface for AppLoader results.
   */
  public interface Listener {
    void onAppsLoaded(List<AppEntry> appEntries);
  }

  /** Logger instance */
  public static Logger LOG = LogManager.getLogger("ACME " + AppLoader.class.getSimpleName());

  /** External listener */
  public Listener listener = null;

  /** Application context */
  public Context context = null;

  /**
   * The action of the intents to query.
   */
  public String action = null;

  ///// Loader factory

  /**
   * Creates a new loader
   */
  public static <T extends AppLoader> T createLoader(Class<T> clazz, Context context, Listener listener) {
    // Stays null when reflection fails, so callers must handle a null loader.
    T loader = null;
    try {
      // Create loader instance by reflection
      loader = clazz.newInstance();
      // Setup this loader
      loader.setup(context, listener);
    } catch (InstantiationException e) {
      // Instantiation fails for abstract classes or classes lacking a no-argument constructor; the
      // error is logged, not rethrown.
      LOG.info("Internal Error: Class %s cannot be instantiated", e, clazz.getCanonicalName());
    } catch (IllegalAccessException e) {
      LOG.info("Internal Error: Class %s is not accessible", e, clazz.getCanonicalName());
    }
    return loader;
  }

  //////// Loading

  @Override
  public void run() {
    // Load list of intents
    final String action = this.action;
    final PackageManager pckMgr = this.context.getPackageManager();
    // The action is null right after setup, so a subclass or caller has to set it before run.
    final List<ResolveInfo> lstResolveInfo = pckMgr.queryIntentActivities(new Intent(action),
        PackageManager.GET_RESOLVED_FILTER);
    // Create entry list
    final List<AppEntry> lstEntries = new ArrayList<AppEntry>(lstResolveInfo.size());

    AppEntry entry;
    // Only exported activities are kept, since others cannot be started from outside their own
    // package.
    for (int i = 0; i < lstResolveInfo.size(); i++) {
      // Filter out components that are not exported
      if (!lstResolveInfo.get(i).activityInfo.exported) {
        continue;
      }
      // Build & add entry
      entry = toEntry(pckMgr, lstResolveInfo.get(i), action);
      lstEntries.add(entry);
    }
    if (null != this.listener) {
      // Notify listener if any
      this.listener.onAppsLoaded(lstEntries);
    }
  }

  ///// Customization

  public void setup(Context context, Listener listener) {
    // The application context is kept rather than the given one, so the loader does not hold on to
    // an activity.
    this.context = context.getApplicationContext();
    this.listener = listener;
    this.action = null;
  }

  /**
   * Converter method, may be overridden
   * @param pckMgr Package manager
   * @param info Resolved information
   * @param code Intent action used for the query
   * @return Entry instance
   */
  public AppEntry toEntry(PackageManager pckMgr, ResolveInfo info, String code) {
    return new AppEntry(pckMgr, info, code);
  }

}
