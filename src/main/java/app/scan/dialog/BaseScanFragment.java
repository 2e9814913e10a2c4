/*
 * The fragment is created through newInstance, which stores the form in its arguments for onCreate
 * to read back. The host activity becomes the EditListener in onAttach and is dropped in onDetach.
 * Scans go out through ScanManager with this fragment as the listener, received data reaches the
 * subclass through onBarcodeDataReceived, and publishScanResult hands results to the host. A
 * result parked in pendingResult is delivered at the next onResume.
 */
package app.scan.dialog;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.common.AppUtils;
import app.config.AppConfig;
import app.connections.license.ResponseHandler;
import app.forms.model.ContentType;
import app.forms.model.Form;
import app.scan.dialog.ViewState.ToolbarNotification;
import com.milerio.android.bluescanner.full.R;
import scan.model.ScanException;
import scan.manager.ScanManager;
import scan.manager.ScanResult;

/**
 * The edit view of the scan screen: holds the input form, starts scans for it and hands the
 * results to the hosting activity.
 */
public abstract class BaseScanFragment extends Fragment implements ScanEventListenerBase, ScanManager.ScanListener {

  /**
   * The Bundle key under which newInstance stores the form and onCreate reads it back.
   */
  public static final String argForm = AppUtils.getQualifiedName(BaseScanFragment.class, "ARG_FORM");

  /** The hosting activity. */
  public interface EditListener {
    ViewState getScanner();
    void showResponseMessage();
    void showConnectionStatus();
    void onScanError(String message);
    void submitData(ScanResult record, boolean addin);
    /** @return true if a permission that the content type needs is missing (a request is shown). */
    boolean checkStoragePermissions(ContentType type);
    /** The activity is left for another one that returns to it. */
    void onServiceSuspend();
  }

  /** The notification line of the edit view. */
  public static class Toolbar {
    public final TextView view;

    public Toolbar(TextView view) {
      this.view = view;
    }

    public void setNotification(ToolbarNotification type, boolean visible, boolean highlighted) {
      // A text resource of 0 clears the line instead of looking up a string.
      view.setText(type.textRes != 0 ? view.getContext().getString(type.textRes) : "");
      if (type.colorRes != 0) {
        view.setTextColor(view.getContext().getResources().getColor(type.colorRes));
      }
      view.setTypeface(null, (type.highlighted || highlighted) ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
      // NONE hides the line even when visible is true.
      view.setVisibility(visible && type != ToolbarNotification.NONE ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Set in onAttach and cleared in onDetach. refreshView and onScanError check it for null;
   * publishScanResult does not.
   */
  public EditListener listener = null;
  public AppConfig application = null;
  public Form form = null;
  public ResponseHandler feedback = new ResponseHandler();
  public ScanResult pendingResult = null;
  public Toolbar toolbar = null;

  /** Only web forms exist, so every form is shown by an {@link EditFormFragment}. */
  public static BaseScanFragment newInstance(Form form) {
    BaseScanFragment fragment = new EditFormFragment();
    Bundle arguments = new Bundle();
    arguments.putParcelable(argForm, form);
    fragment.setArguments(arguments);
    return fragment;
  }

  public abstract int getLayoutResId();

  public abstract void onInputFormChanged(Form form);

  public abstract void onBarcodeDataReceived(ScanResult result);

  public void bindViews(View view) {
    toolbar = new Toolbar((TextView) view.findViewById(R.id.fragment_scan_view__edit_tvToolbarNotification));
  }

  public void elevateView() {
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The cast throws ClassCastException when the host activity does not implement EditListener.
    listener = (EditListener) context;
    feedback.soundPlayer.init(context);
    feedback.vibrator.init(context);
  }

  @Override
  public void onDetach() {
    listener = null;
    super.onDetach();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    application = AppConfig.getInstance();
    // Reads the form stored by newInstance. A fragment created without those arguments gets null
    // from getArguments and fails here.
    form = getArguments().getParcelable(argForm);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment framework adds the returned view to the container
    // itself.
    View view = inflater.inflate(getLayoutResId(), container, false);
    bindViews(view);
    // Runs after bindViews, so an override can use the toolbar and the other bound views.
    elevateView();
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Delivered only once the fragment is resumed and the host is attached. The field is cleared
    // after publishing so the result is not sent twice.
    if (pendingResult != null) {
      publishScanResult(pendingResult);
      pendingResult = null;
    }
  }

  @Override
  public boolean handleBack() {
    return true;
  }

  /** A new form, or the same one again when reload is set, is loaded into the view. */
  public void updateForm(Form newForm, boolean reload) {
    // A null or different current form triggers the reload; an equal form is reloaded only when
    // reload is true.
    if (reload || form == null || !form.equals(newForm)) {
      form = newForm;
      onInputFormChanged(newForm);
    }
  }

  /** Shows the connection state of the scan screen in the toolbar. */
  public void refreshView() {
    // The toolbar is null before onCreateView, and the listener is null after onDetach, so both
    // are checked.
    if (toolbar != null && listener != null) {
      ViewState state = listener.getScanner();
      // The line shows only when the add-in is enabled. A connected scanner gives READY, otherwise
      // CONNECTION_UNAVAILABLE, and this call never highlights it.
      toolbar.setNotification(state.isConnected() ? ToolbarNotification.READY : ToolbarNotification.CONNECTION_UNAVAILABLE,
          state.addinEnabled, false);
    }
  }

  public void startScan(AppConfig.InputSource source) {
    ScanManager.getInstance().startScan(getActivity(), source, this);
  }

  public void publishScanResult(ScanResult result) {
    listener.submitData(result, false);
  }

  @Override
  public void onScanDataReceived(ScanResult result) {
    onBarcodeDataReceived(result);
  }

  @Override
  public void onScanCanceled(ScanResult result) {
  }

  @Override
  public void onScanError(ScanException e) {
    if (listener != null) listener.onScanError(e.getLocalizedMessage());
  }
}
