/*
 * Builds a dialog that shows a server host name and port, optionally closing the hosting activity
 * when it is dismissed. newInstance stores the three values in the fragment arguments and also
 * copies them into the public fields at once. onCreateDialog reloads them from the arguments, so
 * the values survive when the system recreates the fragment. With autoClose set, both cancelling
 * and pressing the positive button end the activity. Without it, the button only dismisses the
 * dialog.
 */
package app.scan.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.scanview.ScanViewActivity;

import com.google.zxing.client.android.FinishListener;
import app.log.Logger;

import java.util.Locale;

public class ServerChangedDialog
    extends DialogFragment {

  static {
    final Logger log = ScanViewActivity.log;
  }

  /**
   * Bundle keys for the three arguments, shared by newInstance and onCreateDialog.
   */
  private static final String ARG_AUTO_CLOSE = "ARG_AUTO_CLOSE";
  private static final String ARG_HOST_NAME = "ARG_HOST_NAME";
  private static final String ARG_PORT = "ARG_PORT";

  public static ServerChangedDialog newInstance(final String hostName, final int port, final boolean autoClose) {
    final ServerChangedDialog fragment = new ServerChangedDialog();

    final Bundle args = new Bundle();
    args.putString(ARG_HOST_NAME, hostName);
    args.putInt(ARG_PORT, port);
    args.putBoolean(ARG_AUTO_CLOSE, autoClose);

    fragment.setArguments(args);

    // Reads the values back from the bundle just set, so the fields match the arguments even
    // before onCreateDialog runs.
    final Bundle argsBundle = fragment.getArguments();
    fragment.host = argsBundle.getString(ARG_HOST_NAME);
    fragment.port = argsBundle.getInt(ARG_PORT);
    fragment.autoClose = argsBundle.getBoolean(ARG_AUTO_CLOSE);

    return fragment;
  }

  public boolean autoClose;
  public String host;
  public int port;

  @Override
  public void onCancel(final DialogInterface dialog) {
    // Cancelling, for example with the back key, finishes the activity only when autoClose was
    // requested.
    if (autoClose) {
      getActivity().finish();
    }
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {

    final Bundle args = getArguments();
    // With no arguments the fields keep whatever values they already hold.
    if (args != null) {
      host = args.getString(ARG_HOST_NAME);
      port = args.getInt(ARG_PORT);
      autoClose = args.getBoolean(ARG_AUTO_CLOSE);
    }

    final Activity activity = getActivity();
    final LayoutInflater inflater = activity.getLayoutInflater();

    final View layoutView = inflater.inflate(R.layout.dialog_server_changed, null);
    ((TextView) layoutView.findViewById(R.id.dialog_server_changed_tvServer)).setText(host);
    ((TextView) layoutView.findViewById(R.id.dialog_server_changed_tvPort)).setText(String.format(Locale.getDefault(), "%d", port));

    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setView(layoutView);
    // ZXing's FinishListener finishes the given activity on click; a null listener leaves the
    // button only closing the dialog.
    builder.setPositiveButton(R.string.dialog_server_changed_btPositive_text,
        autoClose ? new FinishListener(activity) : null);

    return builder.create();
  }

}
