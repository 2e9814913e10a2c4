package app.ui.setup.loader;

import android.text.Editable;
import android.widget.TextView;

/**
 * A listener interface for the text change events.
 */
public interface TextChangeListener {

  /**
   * Receives the text watcher events together with the view whose text changed.
   */
  void onAfterTextChanged(TextView view, Editable s);

  void onTextChanged(TextView view, CharSequence s, int start, int before, int count);

  void onBeforeTextChanged(TextView view, CharSequence s, int start, int count, int after);
}
