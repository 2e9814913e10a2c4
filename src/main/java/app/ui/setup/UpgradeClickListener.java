/*
 * Dialog button handler that sends the user to the upgrade. The application reports whether in-app
 * billing is available; if it is, the in-app purchase list opens, otherwise the store link from a
 * string resource opens in a viewer.
 */
package app.ui.setup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.milerio.android.TApplication;
import com.milerio.android.bluescanner.full.R;
import com.milerio.android.vending.billing.activity.IabListActivity;

public class UpgradeClickListener implements DialogInterface.OnClickListener {

  public Activity activity;

  public UpgradeClickListener(final Activity activity) {
    super();
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Activity activity = this.activity;
    // For example, with billing unavailable the intent is ACTION_VIEW on the resource URI.
    final Intent intent = !((TApplication) activity.getApplication()).isIabAvailable()
        ? new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.commons_full_version_market)))
        : new Intent(activity, IabListActivity.class);
    this.activity.startActivity(intent);
  }

}
