/*
 * Stand-in for Google Play services' Task (not served by Maven Central): the result of an
 * operation, handed to its listeners on the main thread once it is complete.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {

  private T result;
  private Exception exception;
  private boolean complete;
  private final java.util.List<Runnable> pending = new java.util.ArrayList<>();

  /**
   * A second setResult or setException overwrites the outcome here, whereas Play services'
   * TaskCompletionSource throws an IllegalStateException once the task is complete.
   */
  public synchronized void setResult(T result) {
    this.result = result;
    finish();
  }

  public synchronized void setException(Exception exception) {
    this.exception = exception;
    finish();
  }

  private void finish() {
    complete = true;
    for (Runnable r : pending) post(r);
    pending.clear();
  }

  public synchronized Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
    return add(() -> {
      if (exception == null) listener.onSuccess(result);
    });
  }

  public synchronized Task<T> addOnFailureListener(final OnFailureListener listener) {
    return add(() -> {
      if (exception != null) listener.onFailure(exception);
    });
  }

  private Task<T> add(Runnable r) {
    if (complete) post(r);
    else pending.add(r);
    return this;
  }

  private static void post(Runnable r) {
    new Handler(Looper.getMainLooper()).post(r);
  }
}
