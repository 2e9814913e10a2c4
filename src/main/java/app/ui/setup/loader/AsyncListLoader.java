/*
 * List loader that caches its last result in items. Starting delivers the cached list and reloads
 * when content has changed or nothing is cached. Lists that are dropped, replaced, cancelled or
 * reset are cleared. Subclasses supply load(), which loadInBackground calls on the loader's
 * background thread.
 */
package app.ui.setup.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.List;

/**
 * An abstract loader for lists.
 */
public abstract class AsyncListLoader<T> extends AsyncTaskLoader {

  /**
   * The List of results.
   */
  public List<T> items;

  /**
   * Constructor.
   *
   * @param context - the current {@link Context}
   */
  public AsyncListLoader(Context context) {
    super(context);
  }

  /**
   * Called to load the items in a background thread.
   */
  public abstract List<T> load();

  public void deliverResult(List<T> data) {
    // After a reset the incoming list is cleared and discarded, not stored.
    if (isReset()) {
      if (data != null) {
        data.clear();
      }
      return;
    }

    final List<T> oldData = this.items;
    this.items = data;

    // The result is stored even while stopped, so onStartLoading can deliver it later.
    if (isStarted()) {
      super.deliverResult(data);
    }

    // The old list is cleared only after the new one is delivered and only when it is a different
    // object; clearing the same object would empty the data just delivered.
    if (oldData != null && oldData != data && oldData.size() > 0) {
      oldData.clear();
    }
  }

  /**
   * Bridges the raw AsyncTaskLoader signature to the typed overload.
   */
  @Override
  public void deliverResult(Object data) {
    deliverResult((List) data);
  }

  @Override
  public void onCanceled(Object data) {
    if (data != null) {
      final List<?> list = (List<?>) data;
      if (list.size() > 0) {
        list.clear();
      }
    }
  }

  @Override
  public void onReset() {
    super.onReset();
    // Cancels any running load before clearing, so a late result is not kept.
    cancelLoad();

    if (this.items != null && this.items.size() > 0) {
      this.items.clear();
    }

    this.items = null;
  }

  @Override
  public void onStartLoading() {
    if (this.items != null) {
      deliverResult(this.items);
    }

    // Reloads when the content changed or when nothing is cached, even right after a cached list
    // was delivered.
    if (takeContentChanged() || this.items == null) {
      forceLoad();
    }
  }

  @Override
  public void onStopLoading() {
    cancelLoad();
  }

  @Override
  public Object loadInBackground() {
    return load();
  }
}
