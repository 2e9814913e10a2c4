/*
 * Implements TaskQueue.Callback by posting each notification as a Message to this handler's
 * thread. handleMessage then calls the registered callback there. The task id travels in arg1 and
 * the task or error in obj. For a failure with an error, only the error is sent, and handleMessage
 * tells the two cases apart by type.
 */
package app.ui.setup;

import android.os.Handler;
import android.os.Message;

/**
 * Dispatches incoming task callback invocations to another thread.
 */
public class TaskCallbackHandler extends Handler implements TaskQueue.Callback {

  /**
   * The callback holder.
   */
  public TaskQueue.Callback callback;

  /**
   * Message codes that represent various callback notifications.
   */
  private static final int EVENT_TYPE_SUCCESS = 0;
  private static final int EVENT_TYPE_CANCEL = 1;
  private static final int EVENT_TYPE_FAILURE = 2;

  /**
   * Constructor.
   */
  public TaskCallbackHandler() {
    // The no-argument Handler constructor binds to the calling thread's Looper, so it must be
    // created on a thread that has one.
    super();
  }

  @Override
  public void onSuccess(int taskId, TaskQueue.Task task) {
    super.obtainMessage(EVENT_TYPE_SUCCESS, taskId, 0, task).sendToTarget();
  }

  @Override
  public void onCancel(int taskId, TaskQueue.Task task) {
    super.obtainMessage(EVENT_TYPE_CANCEL, taskId, 0, task).sendToTarget();
  }

  @Override
  public void onFailure(int taskId, TaskQueue.Task task, Throwable t) {
    // When an error is given, the task is not sent; the receiving callback gets a null task with
    // the error.
    super.obtainMessage(EVENT_TYPE_FAILURE, taskId, 0, t != null ? t : task).sendToTarget();
  }

  @Override
  public void handleMessage(Message msg) {
    // The callback is read when the message is handled, not when it was posted, so clearing it
    // drops messages still queued.
    final TaskQueue.Callback callback = this.callback;
    if (callback != null) {
      final int taskId = msg.arg1;
      final int MsgCode = msg.what;
      switch (MsgCode) {
        case EVENT_TYPE_SUCCESS:
          callback.onSuccess(taskId, (TaskQueue.Task) msg.obj);
          break;

        case EVENT_TYPE_CANCEL:
          callback.onCancel(taskId, (TaskQueue.Task) msg.obj);
          break;

        case EVENT_TYPE_FAILURE:
          // A Task in obj means the failure had no error; anything else is taken to be the
          // Throwable.
          if (msg.obj instanceof TaskQueue.Task) {
            callback.onFailure(taskId, (TaskQueue.Task) msg.obj, null);
          } else {
            callback.onFailure(taskId, null, (Throwable) msg.obj);
          }
          break;

        default:
          break;
      }
    }
  }
}
