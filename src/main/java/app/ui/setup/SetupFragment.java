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

  @Override
  public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The inflated view is discarded and the method always throws, so this fragment cannot build
    // its view here.
    inflater.inflate(com.milerio.android.bluescanner.full.R.layout.abstract_setup_wizard_fragment, container, false);
    throw null;
  }

  @Override
  public void b(Bundle savedInstanceState) {
    // Marks the fragment to keep its instance and registers it with the manager when one is
    // attached.
    super.b(savedInstanceState);
    this.I = true;
    b.l.a.j parentFragmentManager = this.z;
    if (parentFragmentManager != null) {
      parentFragmentManager.a(this);
    } else {
      // With no manager yet, the flag defers registration until the fragment is attached.
      this.J = true;
    }
  }

  public void setSetupEnabled(final boolean pEnabled) {
    throw null;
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
        Activity activity = this.h();
        if (activity != null) {
          InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
          mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
      }
    }
  }
}
