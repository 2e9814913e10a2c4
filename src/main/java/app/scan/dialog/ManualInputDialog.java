/*
 * Shows a non-cancelable dialog for typing a scan value by hand and broadcasts the typed text as a
 * manual scan result when OK is pressed. The inner ManualInputField is the dialog's view and also
 * its OK-click, text-change and show listener, so it holds the AlertDialog it belongs to.
 * onCreateDialog stores that dialog in the field before any callback can need it. On show, the OK
 * button starts disabled and the keyboard is requested; text edits then toggle OK on or off by
 * whether the field is empty.
 */
package app.scan.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.milerio.android.bluescanner.full.R;

import scan.model.BarcodeFormat;
import scan.model.TextValue;
import app.config.AppConfig;
import scan.manager.ScanManager;
import scan.manager.ScanResult;
import app.ui.setup.loader.TextChangeListener;
import app.ui.setup.loader.TextChangeWatcher;
import app.common.AppUtils;

public class ManualInputDialog
    extends DialogFragment {

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {

    final Activity activity = getActivity();
    // One object serves as the view, the OK listener and the show listener, which keeps all input
    // state in the field.
    final ManualInputField inputField = new ManualInputField(activity);

    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.bluescanner_manual_input_dialog_title)
        .setView(inputField)
        .setPositiveButton(android.R.string.ok, inputField)
        .setNegativeButton(android.R.string.cancel, null)
        .setCancelable(false);

    // Assigned before the dialog is shown, because onShow and onAfterTextChanged both read this
    // field to reach the OK button.
    inputField.dialog = builder.create();
    inputField.dialog.setOnShowListener(inputField);

    return inputField.dialog;
  }

  public class ManualInputField
      extends EditText
      implements DialogInterface.OnClickListener, TextChangeListener, DialogInterface.OnShowListener {

    public AppConfig settings;
    public AlertDialog dialog;

    public ManualInputField(final Context context) {
      super(context);
      // The watcher gets this field as both the view and the listener, so edits come back to the
      // three text callbacks below.
      addTextChangedListener(new TextChangeWatcher(this, this));
      settings = AppConfig.getInstance();
    }

    @Override
    public void onBeforeTextChanged(final TextView view, final CharSequence sequence, final int start, final int before, final int count) {
      // do nothing
    }

    @Override
    public void onTextChanged(final TextView view, final CharSequence sequence, final int start, final int before, final int count) {
      // do nothing
    }

    @Override
    public void onAfterTextChanged(final TextView view, final Editable editable) {
      // OK is enabled only while the text is non-empty, so an empty string is never submitted.
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!editable.toString()
          .isEmpty());
    }

    @Override
    public void onClick(
        final DialogInterface dialogInterface,
        final int which) {

      // The typed text is wrapped with the charset from the connection manager, an unknown barcode
      // format and a null third argument.
      final scan.model.ScanResult scanResult = new scan.model.ScanResult(
          new TextValue(getText().toString(), settings.getConnectionManager().getCharset()), BarcodeFormat.FORMAT_UNKNOWN, null);

      // The action string is the qualified name of the DATA_RECEIVED enum constant, and the scan
      // result travels as an extra under SCAN_DATA_EXTRA.
      final Intent intent = new Intent(AppUtils.getQualifiedEnumName(ScanManager.ScanAction.DATA_RECEIVED));
      intent.putExtra(ScanManager.SCAN_DATA_EXTRA, ScanResult.create(AppConfig.InputSource.ManualInput, ScanManager.ScanSource.MANUAL, scanResult));
      getContext().sendBroadcast(intent);

      // Clears the field after sending, so the next time the dialog opens it starts empty.
      setText("");
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {

      // Disables OK at show time because the field starts empty and no text change has run yet.
      if (dialogInterface == dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
      }

      requestFocus();

      // getActivity comes from the enclosing fragment, and a missing input service only skips
      // showing the keyboard.
      final InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (manager != null) {
        manager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
      }
    }
  }
}
