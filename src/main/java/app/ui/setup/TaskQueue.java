package app.ui.setup;

/**
 * Runs a task and delivers its outcome to a registered callback.
 *
 * @see TaskCallbackHandler to dispatch task execution results to another thread.
 *
 */
public class TaskQueue {

  /**
   * Singleton instance. Value is null if was not yet created.
   */
  public static TaskQueue instance;

  /**
   * @return The singleton instance of this class.
   */
  public static TaskQueue getInstance() {
    // Lazy creation without locking, so the first call should come from a single thread.
    if (instance == null) {
      instance = new TaskQueue();
    }
    return instance;
  }

  /**
   * Task execution result handler.
   */
  public static TaskCallbackHandler handler = new TaskCallbackHandler();

  /**
   * Task runner.
   */
  public TaskRunner runner = new TaskRunner();

  /**
   * Constructor.
   */
  public TaskQueue() {
    super();
  }

  /**
   * Static entry point used by TaskRunner to hand its finished task back to the owning queue.
   */
  public static void deliverPending(TaskQueue taskQueue) {
    taskQueue.deliverResult();
  }

  public final void deliverResult() {
    // Without a callback nothing is delivered and the task stays pending until setCallback
    // registers one.
    final boolean callbackRegistered = handler.callback != null;
    if (callbackRegistered) {
      final TaskRunner taskRunner = this.runner;
      final Task task = taskRunner.task;
      if (task != null) {
        // A finished task is always reported through onFailure; the handler sends the error when
        // there is one, otherwise the task.
        handler.onFailure(taskRunner.what, task, taskRunner.error);
        // Clearing the task makes delivery happen at most once per run.
        this.runner.task = null;
      }
    }
  }

  /**
   * Register a callback to receive the result of the executed tasks.
   * While a task is still running, its cancel notification is sent;
   * otherwise a finished task is delivered at once.
   *
   * @param callbackToSet - The callback to set
   */
  public void setCallback(final Callback callbackToSet) {
    handler.callback = callbackToSet;
    final TaskRunner taskRunner = this.runner;
    final Task task = taskRunner.task;
    // A set thread means the task is still running, so only a cancel notice is posted now and the
    // result follows when run ends.
    if (taskRunner.thread != null) {
      handler.onCancel(this.runner.what, task);
    } else {
      this.deliverResult();
    }
  }

  /**
   * Clear the current callback.
   */
  public void clearCallback() {
    handler.callback = null;
  }

  /**
   * A java Task executed by TaskQueue.
   */
  public interface Task extends Runnable {}

  /**
   * Task execution results callback interface.
   */
  public interface Callback {

    /**
     * @param taskId - The identifier of the executed task
     * @param task   - The executed task
     */
    void onSuccess(int taskId, Task task);

    /**
     * Invoked when a finished task is delivered.
     *
     * @param taskId - The identifier of the executed task
     * @param task   - The executed task, or null if an error is given
     * @param t      - The error thrown by the task, or null
     */
    void onFailure(int taskId, Task task, Throwable t);

    /**
     * Invoked when a callback is registered while a task is still running.
     *
     * @param taskId - The identifier of the executed task
     * @param task   - The executed task
     */
    void onCancel(int taskId, Task task);
  }

  /**
   * Holds one task with its id, its running thread and the error it threw; the thread field is the
   * running flag.
   */
  public class TaskRunner implements Runnable {

    public Task task;

    public int what;

    public Thread thread;

    public Throwable error;

    public TaskRunner() {
      super();
    }

    public boolean isRunning() {
      return this.thread != null;
    }

    @Override
    public void run() {
      // Reset first so that an error from an earlier run is not reported again.
      this.error = null;
      try {
        this.task.run();
      } catch (Throwable t) {
        this.error = t;
      }
      // The thread must be cleared before delivery, otherwise setCallback would still treat the
      // task as running.
      this.thread = null;
      deliverPending(TaskQueue.this);
    }
  }
}
