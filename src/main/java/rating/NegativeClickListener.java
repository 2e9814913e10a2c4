/*
 * Dialog button handler that stores false under KEY_AGREE_SHOW_DIALOG in the rating preferences,
 * then passes the button id on to the callback.
 */
package rating;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * "Never": the prompt is not shown again.
 */
public class NegativeClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final RatingCallback callback;

    public NegativeClickListener(Activity activity, RatingCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RatingSession.getInstance(activity).preferences().edit().putBoolean(RatingSession.KEY_AGREE_SHOW_DIALOG, false).apply();
        // The callback is optional, and the preference is written whether or not one was given.
        if (callback != null) {
            callback.onClickButton(which);
        }
    }
}
