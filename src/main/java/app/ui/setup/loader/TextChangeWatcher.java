package app.ui.setup.loader;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * A text change event dispatcher.
 */
public class TextChangeWatcher implements TextWatcher {

  /**
   * The observed view is passed to every event so one listener can serve several fields.
   */
  public TextView view;
  public TextChangeListener listener;

  /**
   * Constructor.
   *
   * @param view     - The text view being observed
   * @param listener - The text changes listener
   */
  public TextChangeWatcher(final TextView view, final TextChangeListener listener) {
    super();
    this.view = view;
    this.listener = listener;
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Each TextWatcher event is forwarded with the view that raised it.
    this.listener.onAfterTextChanged(this.view, s);
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    this.listener.onBeforeTextChanged(this.view, s, start, count, after);
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    this.listener.onTextChanged(this.view, s, start, before, count);
  }
}
