/*
 * create builds real service instances and registers their binders, so the app's binds to those
 * classes reach them. It must run before the code under test binds. Every instance also goes into
 * the static created list, which the runner's afterTest empties through destroyAll.
 */
package run;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Android creates a bound service when the app binds it; Robolectric is told which. */
public final class BoundServices {

  public static final java.util.List<Service> created = new java.util.ArrayList<>();

  private BoundServices() {
  }

  /** The services end with the test, as they do when the app's process ends. */
  public static void destroyAll() {
    for (Service service : created) {
      service.onDestroy();
    }
    created.clear();
  }

  @SafeVarargs
  public static void create(Class<? extends Service>... services) {
    Application app = RuntimeEnvironment.getApplication();
    for (Class<? extends Service> type : services) {
      Intent bind = new Intent(app, type);
      // setupService runs the service's onCreate.
      Service service = Robolectric.setupService(type);
      created.add(service);
      // onBind runs once here, and that one binder answers every bind of the class.
      Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
          bind, new ComponentName(app, type), service.onBind(bind));
    }
  }
}
