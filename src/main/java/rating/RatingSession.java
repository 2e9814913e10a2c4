/*
 * Process-wide rating state. It keeps one instance bound to the application context, gives access
 * to the private preferences file where the click listeners store the user's choice, and checks
 * whether a number of days has passed.
 */
package rating;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * The rating state of the app: when the prompt is due and how it looks. The counters live in the
 * "android_rate_pref_file" preferences.
 */
public class RatingSession {

    public static final String PREF_FILE = "android_rate_pref_file";
    public static final String KEY_AGREE_SHOW_DIALOG = "android_rate_is_agree_show_dialog";
    public static final String KEY_REMIND_INTERVAL = "android_rate_remind_interval";

    public static RatingSession instance;

    public final Context context;
    public int installDays;
    public int minLaunchTimes;
    public int remindInterval;
    public boolean forceShow;
    public final RatingDialogConfig dialogConfig = new RatingDialogConfig();

    public RatingSession(Context context) {
        // The application context is kept instead of the one passed in, so an Activity handed to
        // getInstance is never held by the singleton.
        this.context = context.getApplicationContext();
    }

    public static synchronized RatingSession getInstance(Context context) {
        if (instance == null) {
            instance = new RatingSession(context);
        }
        return instance;
    }

    /** True when at least {@code days} days have passed since {@code since} (milliseconds). */
    public static boolean hasDaysPassed(long since, int days) {
        // The 24L makes the product a long. In int arithmetic, days times 86,400,000 would
        // overflow beyond 24 days. Example: with days = 3, at least 259,200,000 ms must separate
        // now from since.
        return new Date().getTime() - since >= days * 24L * 60 * 60 * 1000;
    }

    public SharedPreferences preferences() {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }
}
