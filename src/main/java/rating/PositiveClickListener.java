package rating;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * "Rate": opens the app's store page and never prompts again.
 */
public class PositiveClickListener implements DialogInterface.OnClickListener {
    public final RatingDialogConfig config;
    public final Activity activity;
    public final RatingCallback callback;

    public PositiveClickListener(RatingDialogConfig config, Activity activity, RatingCallback callback) {
        this.config = config;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The package name comes from the running activity, so the link always points at the build
        // that is installed.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no store app on this device
        }
        // Runs whether or not the store opened, because the exception above is caught. A device
        // with no market handler still stops being prompted.
        RatingSession.getInstance(activity).preferences().edit().putBoolean(RatingSession.KEY_AGREE_SHOW_DIALOG, false).apply();
        if (callback != null) {
            callback.onClickButton(which);
        }
    }
}
