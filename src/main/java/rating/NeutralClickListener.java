/*
 * Dialog button handler that records when the user chose to be reminded later, then passes the
 * button id on to the optional callback.
 */
package rating;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.Date;

/**
 * "Later": the prompt is due again after the remind interval.
 */
public class NeutralClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final RatingCallback callback;

    public NeutralClickListener(Activity activity, RatingCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The value stored is an absolute time, milliseconds since the epoch, which is the kind of
        // value that RatingSession.hasDaysPassed takes as its since argument.
        RatingSession.getInstance(activity).preferences().edit().putLong(RatingSession.KEY_REMIND_INTERVAL, new Date().getTime()).apply();
        if (callback != null) {
            callback.onClickButton(which);
        }
    }
}
