/*
 * The runner's only change to Robolectric is its Lifecycle. Before each test it records the
 * threads already alive. After the test it runs the main looper, destroys the services
 * BoundServices created, and waits for the AsyncTask pool and the test's own threads to end. Only
 * then does it let Robolectric finish and clear the app's static state through resetSingletons.
 * The order matters: queued main-thread work must reach live services, and background work must
 * stop before static state is cleared under it.
 */
package run;

import java.lang.reflect.Method;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;

/**
 * Robolectric creates a new Application for every test in one class loader, while the app keeps
 * process-wide singletons that its Application creates once. After each test they are cleared, as
 * a new process would have them.
 */
public class AppTestRunner extends RobolectricTestRunner {

  /**
   * Each class named here must have a public static field called instance, since getField finds
   * only public fields. A class absent from the build is skipped, but a listed class without that
   * field throws, and the teardown fails.
   */
  static final String[] SINGLETONS = {
      "app.AppInfo", "app.billing.BillingEnvironment", "app.bluetooth.factory.BluetoothAdapterFactory",
      "app.config.AppConfig", "app.config.LockConfig", "app.connections.license.ImageFileManager",
      "app.connections.list.ConnectionManager", "app.expiry.ScanService", "app.forms.model.InputFormManager",
      "app.history.client.ConnectionManager", "app.permission.PermissionRequester",
      "app.permission.PermissionStateStore", "app.preferences.PreferencesAdmin", "app.stdio.Platform",
      "app.support.AppRatingManager", "app.support.StorageDirs", "app.ui.setup.TaskQueue",
      "c.d.a.f.editor.StdIOServiceManager", "com.milerio.android.bluescanner.scanner.unitech.ScanDevice_UnitechPA700",
      "com.obmeren.barcode.camera.scan.Preferences", "com.obmeren.barcode.camera.scan.ScanOptionRegistry",
      "rating.RatingSession", "scan.manager.ScanManager", "scan.model.ResultRegistry"};

  public AppTestRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override
  protected Class<? extends TestLifecycle> getTestLifecycleClass() {
    return Lifecycle.class;
  }

  public static class Lifecycle extends DefaultTestLifecycle {
    /**
     * Holds the threads alive before the test, filled anew for each test. Any live thread not in
     * this set counts as started by the test.
     */
    final java.util.Set<Thread> before = new java.util.HashSet<>();

    @Override
    public void beforeTest(Method method) {
      // Recorded before super.beforeTest, so threads that Robolectric's own setup starts also
      // count as the test's.
      before.addAll(Thread.getAllStackTraces().keySet());
      super.beforeTest(method);
    }

    /** A thread that the test started and that has not ended or gone idle in a pool. */
    boolean running(Thread thread) {
      String name = thread.getName();
      // Threads named after the AsyncTask pool are judged through the pool's counts instead. The
      // OkHttp, Okio and Cleaner threads can outlive their work, so counting them would hold the
      // wait loop to its limit.
      return thread.isAlive() && !before.contains(thread) && !name.startsWith("AsyncTask")
          && !name.startsWith("OkHttp") && !name.startsWith("Okio") && !name.startsWith("Cleaner");
    }

    @Override
    public void afterTest(Method method) {
      // Work that the test queued on the main thread (a service connection, say) runs while the
      // services still live.
      org.robolectric.shadows.ShadowLooper.idleMainLooper();
      BoundServices.destroyAll();
      // Background work that the test started (tasks, connections and their readers) ends before
      // the next test's Application exists.
      java.util.concurrent.ThreadPoolExecutor pool =
          (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
      // Waits in rounds of 10 ms, at most 300 rounds, which is about 3 s of sleep, while the pool
      // has active or queued tasks or a test thread is alive. Each round also runs the main
      // looper, since background work may wait on a main-thread callback. Once the limit is
      // reached, teardown goes on anyway.
      for (int i = 0; i < 300 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
          || Thread.getAllStackTraces().keySet().stream().anyMatch(this::running)); i++) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          // An interrupt ends the wait early, and the rest of teardown still runs.
          break;
        }
      }
      // Runs what the finished background work posted to the main thread.
      org.robolectric.shadows.ShadowLooper.idleMainLooper();
      super.afterTest(method);
      // Cleared after Robolectric's teardown, so that teardown still sees the ended Application's
      // singletons.
      resetSingletons();
    }
  }

  /** Clears the app's process-wide singletons, as a new process would have them. */
  public static void resetSingletons() {
      // JobIntentService keeps the JobScheduler of the first Application that enqueued work.
      ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
          androidx.core.app.JobIntentService.class, "sClassWorkEnqueuer")).clear();
      // FileProvider keeps the storage roots of the first test's folders.
      ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
          androidx.core.content.FileProvider.class, "sCache")).clear();
      // The StdIO client keeps its bound service and state, the settings factory its device.
      org.robolectric.util.ReflectionHelpers.setStaticField(app.stdio.service.StdIOClient.class, "service", null);
      org.robolectric.util.ReflectionHelpers.setStaticField(app.stdio.service.StdIOClient.class, "state",
          app.stdio.service.ServiceState.DISCONNECTED);
      app.stdio.platform.SettingsFactory.settings = null;
      // The stand-in store starts the next test empty, with no client of an ended Application.
      com.android.billingclient.api.BillingClient.StandInStore.reset();
      // Setting instance to null needs a non-final field. Any reflective failure is rethrown as
      // IllegalStateException, so a listed class that cannot be reset fails the test instead of
      // carrying its state on.
      for (String name : SINGLETONS) {
        try {
          Class.forName(name).getField("instance").set(null, null);
        } catch (ClassNotFoundException e) {
          // not part of this build
        } catch (ReflectiveOperationException e) {
          throw new IllegalStateException(e);
        }
      }
  }
}
