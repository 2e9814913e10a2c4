package app.ui.setup;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

/**
 * Fragment shown on a page of the setup wizard.
 */
public class SetupFragment extends Fragment implements View.OnTouchListener, View.OnFocusChangeListener {

  /** The page's view; its controls are enabled only while the page is the current step. */
  public View contentView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    contentView = inflater.inflate(com.milerio.android.bluescanner.full.R.layout.abstract_setup_wizard_fragment, container, false);
    contentView.setOnTouchListener(this);
    return contentView;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The fragment keeps its instance across configuration changes.
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
  }

  public void setSetupEnabled(final boolean pEnabled) {
    if (contentView != null) {
      setEnabled(contentView, pEnabled);
    }
  }

  /** Enables or disables a view and all views inside it. */
  static void setEnabled(View view, boolean enabled) {
    view.setEnabled(enabled);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        setEnabled(group.getChildAt(i), enabled);
      }
    }
  }

  public interface SetupFragmentListener {}

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    return false;
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    // Hide the soft keyboard when a text field loses the focus
    if (v instanceof EditText) {
      if (!hasFocus) {
        // The host activity may be gone once the fragment is detached, so it is checked for null.
        Activity activity = getActivity();
        if (activity != null) {
          InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
          mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
      }
    }
  }
}
