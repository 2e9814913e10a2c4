package app.connections.license;

import android.content.Context;
import android.content.DialogInterface;

import app.core.main.config.AppUtils;

/**
 * A dialog click listener that opens the store page of the app.
 */
public final class RateClickListener implements DialogInterface.OnClickListener {

	public final Context context;

	public RateClickListener(Context context) {
		this.context= context;
	}

	@Override
	public void onClick(DialogInterface dlg, int which) {
		// Ignores which button was pressed; any click opens the store.
		AppUtils.openStoreIfOnline(context);
	}
}
