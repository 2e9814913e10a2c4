/*
 * Decides when to ask the user to rate the app and shows the rating dialog. The constructor loads
 * the dialog texts from string resources, and reset supplies the timing and button settings.
 * recordLaunch copies all of these into the shared RatingSession and its dialog config, saves the
 * first-launch date and bumps the stored launch count. shouldShowPrompt tests that stored state
 * against the session thresholds, and showRatingDialog builds an AlertDialog from the session
 * config when the prompt is due or forced. The persistent state lives in the
 * "android_rate_pref_file" preferences, read through the session context.
 */
package app.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import app.AppInfo;
import app.common.AppUtils;
import app.preferences.ResourcePreferences;

import com.milerio.android.bluescanner.full.R;

import rating.NegativeClickListener;
import rating.NeutralClickListener;
import rating.PositiveClickListener;
import rating.RatingCallback;
import rating.RatingDialogConfig;
import rating.RatingSession;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Date;

@SuppressWarnings("SpellCheckingInspection")
public class AppRatingManager
{
    /** The application context used by this class. */
    public final Context context;

    /** Wrapper for access to application shared preferences. */
    public final ResourcePreferences preferences;

    /** Disabled state flag. */
    public final boolean disabled;

    /** Enabled state flag. */
    public final boolean enabled;

    /** Days until prompt. */
    public int daysUntilPrompt;

    /** Launches until prompt. */
    public int launchesUntilPrompt;

    /** Remind interval days. */
    public int remindIntervalDays;

    /** Show later button flag. */
    public boolean showLater;

    /** Cancelable flag. */
    public boolean cancelable;

    /** Dialog title. */
    public String title;

    /** Dialog message. */
    public String message;

    /** "Rate" button text. */
    public String rateButtonText;

    /** "Later" button text. */
    public String laterButtonText;

    /** "Never" button text. */
    public String neverButtonText;

    /** Dialog callback reference. */
    public Reference<RatingCallback> dialogCallbackRef;

    /** Singleton instance. */
    public static AppRatingManager instance;

    /**
     * Sets up a new manager with the specified {@code context}.
     *
     * @param context The application context to be used.
     * @param isActive {@code true} if the manager is enabled.
     */
    public AppRatingManager(Context context, boolean isActive) {
        // The application context is kept instead of the caller's, so holding this manager does
        // not keep an activity alive.
        this.context  = context.getApplicationContext();
        // Only this flag gates showRatingDialog and recordLaunch; disabled is fixed to false on
        // the next line and neither method reads it.
        this.enabled  = isActive;
        this.disabled = false;

        // Initialize preferences
        this.preferences = new ResourcePreferences(this.context,
                this.context.getSharedPreferences("APP_RATING_PREFERENCES", Context.MODE_PRIVATE), true);

        // Build texts
        Context appContext = getContext();

        // Texts are resolved once here. The constructor sets none of the numeric settings or
        // boolean flags, so they stay 0 and false until reset or the setters are called.
        setTitle(appContext.getString(R.string.commons_app_rating_title));
        setMessage(appContext.getString(R.string.commons_app_rating_message, AppInfo.getInstance().productName));
        setRateButtonText(appContext.getString(R.string.commons_app_rating_button_text_rate));
        setLaterButtonText(appContext.getString(R.string.commons_app_rating_button_text_later));
        setNeverButtonText(appContext.getString(R.string.commons_app_rating_button_text_never));
     }

    /**
     * Shows the app rating dialog if it is due.
     *
     * @param activity The activity that shows the dialog.
     * @return {@code true} if the application rating dialog is due, {@code false} otherwise.
     */
    public boolean showRatingDialog(Activity activity) {
        // A disabled manager neither shows nor reports a due prompt, even when the session's
        // forceShow is set.
        if (!isEnabled()) {
            return false;
        }

        RatingSession session = RatingSession.getInstance(activity);
        // forceShow bypasses every threshold, and shouldShowPrompt runs only when forceShow is
        // false.
        boolean showRatingDialog = session.forceShow || shouldShowPrompt();
        // A finishing activity cannot host a new dialog, so none is shown there. The method still
        // returns true because the prompt was due.
        if (showRatingDialog && !activity.isFinishing()) {
            showRatingDialog(activity, session.dialogConfig);
        }
        return showRatingDialog;
    }

    /**
     * Creates and shows a rating dialog for a particular configuration.
     *
     * @param activity The activity to build the dialog with.
     * @param config   The configuration to use when building the dialog.
     */
    private void showRatingDialog(Activity activity, RatingDialogConfig config)
    {
        // Lollipop uses a custom dialog style, other releases the default one
        int style = 0;
        // Only API 21 and 22 get the custom style. Every other level passes 0, which leaves
        // AlertDialog.Builder on the activity's default alert dialog theme.
        if (Build.VERSION_CODES.LOLLIPOP == Build.VERSION.SDK_INT || Build.VERSION_CODES.LOLLIPOP_MR1 == Build.VERSION.SDK_INT) {
            style = R.style.CustomLollipopDialogStyle;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, style);
        // Each text uses the literal string from the config when it is set, else the matching
        // resource id. recordLaunch fills the literal strings, so the resource ids only matter for
        // a config it never touched.
        dialogBuilder.setMessage(config.message != null ? config.message : activity.getString(config.messageResId));
        if (config.showTitle) {
            dialogBuilder.setTitle(config.title != null ? config.title : activity.getString(config.titleResId));
        }

        dialogBuilder.setCancelable(config.cancelable);

        if (config.view != null) {
            dialogBuilder.setView(config.view);
        }

        // The callback is null when no reference was set or when the weakly held callback has been
        // collected. The listeners receive it either way.
        RatingCallback callback = null;
        if (config.callbackRef != null) {
            callback = config.callbackRef.get();
        }
        dialogBuilder.setPositiveButton(
                config.positiveText != null ? config.positiveText : activity.getString(config.positiveTextResId),
                new PositiveClickListener(config, activity, callback));

        //if it is not set, don't include the button
        if (config.showNeutralButton) {
            // showNeutralButton mirrors showLater, so reset's true adds the "Later" button.
            dialogBuilder.setNeutralButton(
                    config.neutralText != null ? config.neutralText : activity.getString(config.neutralTextResId),
                    new NeutralClickListener(activity, callback));
        }
        // Nothing in this class sets showNegativeButton, so the "Never" button appears only if the
        // session config already has it on.
        if (config.showNegativeButton) {
            dialogBuilder.setNegativeButton(
                    config.negativeText != null ? config.negativeText : activity.getString(config.negativeTextResId),
                    new NegativeClickListener(activity, callback));
        }
        // The dialog is created and shown at once, and no reference to it is kept here.
        dialogBuilder.create().show();
    }

    /**
     * Returns this object's {@code Preferences}.
     * @return The preferences used by this object.
     */
    public ResourcePreferences getPreferences() {
        return this.preferences;
    }

    /**
     * Returns this object's disabled flag.
     * @return The disabled flag.
     */
    public boolean isDisabled() {
        return this.disabled;
    }

    /**
     * Returns the enabled state of this object.
     *
     * @return {@code true} if launches are recorded and the rating dialog may be shown.
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Restores the default timing: 2 days after install, no launch minimum, a 1-day remind
     * interval, a "Later" button and a dialog that cannot be cancelled. These values reach the
     * session only at the next recordLaunch.
     */
    public void reset(){
        setDaysUntilPrompt(2);
        setLaunchesUntilPrompt(0);
        setRemindIntervalDays(1);
        setShowLater(true);
        setCancelable(false);
        // This wraps null in a fresh WeakReference, so dialogCallbackRef becomes non-null but
        // yields no callback.
        setDialogCallback(null);
    }

    /**
     * Checks if a rating prompt should be shown or not.
     * @return {@code true} if a rating prompt should be shown, {@code false} otherwise.
     */
    public boolean shouldShowPrompt(){

        // Looked up with the application context, whereas showRatingDialog passes the activity.
        RatingSession session = RatingSession.getInstance(getContext());

        // All four checks must pass, and they short-circuit in this order. First the stored agree
        // flag (true if never written), then the launch count against minLaunchTimes, then
        // hasDaysPassed on the stored install date against installDays, then hasDaysPassed on the
        // stored remind interval value against remindInterval; both stored longs default to 0.
        // With reset's launch minimum of 0, a stored count of 3 passes the second check.
        return session.context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getBoolean("android_rate_is_agree_show_dialog", true)
                && (AppUtils.getLaunchTimes(session.context) >= session.minLaunchTimes)
                && RatingSession.hasDaysPassed(session.context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getLong("android_rate_install_date", 0), session.installDays)
                && RatingSession.hasDaysPassed(session.context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getLong("android_rate_remind_interval", 0), session.remindInterval);
    }


    /**
     * Applies this manager's settings to the rating session and records an application launch.
     */
    public void recordLaunch()
    {
        // Nothing is recorded if the manager is not enabled
        if (this.isEnabled() == false) {
            // Returning here also skips copying settings into the session, so a later
            // shouldShowPrompt sees whatever thresholds the session already held.
            return;
        }

        RatingSession session = RatingSession.getInstance(context) ;
        // shouldShowPrompt compares against these thresholds. They are overwritten on every
        // launch, so a setter call takes effect at the next recordLaunch.
        session.installDays = this.daysUntilPrompt;
        session.minLaunchTimes = this.launchesUntilPrompt;
        session.remindInterval = this.remindIntervalDays;
        RatingDialogConfig config = session.dialogConfig;
        config.showNeutralButton = this.showLater;
        config.cancelable = this.cancelable;
        // Any forced display is cleared on every launch, so forcing must be set again after this
        // call to affect showRatingDialog.
        session.forceShow = false;
        config.title = this.title;
        config.message = this.message;
        config.positiveText = this.rateButtonText;
        config.neutralText = this.laterButtonText;
        config.negativeText = this.neverButtonText;
        RatingCallback callback = this.dialogCallbackRef != null ? this.dialogCallbackRef.get() : null;
        session.dialogConfig.setCallback(callback);

        // Store the installation date on the first launch
        if (session.context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getLong("android_rate_install_date", 0L) == 0L) {
            // Runs only while no install date is stored (it reads as 0), so the first recorded
            // launch fixes the date and later launches never move it.
            SharedPreferences.Editor editor = session.context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
            editor.putLong("android_rate_install_date", new Date().getTime());
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply();
        }

        // Count this launch
        Context sessionContext = session.context;
        // This is one more than the count AppUtils.getLaunchTimes reports, so 4 becomes 5. The
        // read and the write are separate steps with no lock between them.
        int launchTimes = AppUtils.getLaunchTimes(sessionContext) + 1;
        SharedPreferences.Editor editor = sessionContext.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();
    }

    /**
     * Sets the number of days the user must have had the app before prompting.
     *
     * @param daysUntilPrompt The desired number of days to have the app installed until prompted.
     */
    public final void setDaysUntilPrompt(final int daysUntilPrompt) {
        this.daysUntilPrompt = daysUntilPrompt;
    }

    /**
     * Sets the remind interval days.
     *
     * @param remindIntervalDays Desired remind interval days.
     */
    public final void setRemindIntervalDays(final int remindIntervalDays) {
        this.remindIntervalDays = remindIntervalDays;
    }

    /**
     * Sets the number of launches before showing a prompt.
     *
     * @param launchesUntilPrompt The desired number of launches until showing a prompt.
     */
    public final void setLaunchesUntilPrompt(final int launchesUntilPrompt) {
        // Copied into session.minLaunchTimes; with 0, any launch count of zero or more passes.
        this.launchesUntilPrompt = launchesUntilPrompt;
    }

    /**
     * Sets the text for the message displayed in the rate dialog.
     *
     * @param message The text to be displayed. E.g.
     *           "If you enjoy using MyApp, please take a moment to rate it. Thanks for your support!"
     */
    public void setMessage(final String message) {
        this.message = message;
    }

    /**
     * Sets whether there is a "Later" button.
     *
     * @param showLater {@code true} if the button is to be shown, {@code false} otherwise.
     */
    public final void setShowLater(final boolean showLater) {
        this.showLater = showLater;
    }

    /**
     * Set the text which will be used in the "Rate" button.
     *
     * @param rateButtonText The text to be displayed. E.g. "Rate MyApp"
     */
    public void setRateButtonText(final String rateButtonText) {
        this.rateButtonText = rateButtonText;
    }

    /**
     * Set the text which will be used in the "Never" button.
     *
     * @param neverButtonText The text to be displayed. E.g. "Never"
     */
    public void setNeverButtonText(final String neverButtonText) {
        this.neverButtonText = neverButtonText;
    }

    /**
     * If you want to customize the default title.
     *
     * @param title The title for the dialog.
     */
    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * Returns the context that was used by this {@code AppRatingManager} instance.
     * @return The context's application.
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * Sets cancelable state of a dialog window.
     *
     * @param cancelable {@code true} to make it cancelable, {@code false} otherwise.
     */
    public final void setCancelable(final boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * Sets the dialog callback to be used.
     *
     * @param theCallback The callback to use.
     */
    public final void setDialogCallback(final RatingCallback theCallback) {
        // The callback is held only weakly, so the caller must keep its own reference or the
        // dialog may receive none.
        dialogCallbackRef = new WeakReference<RatingCallback>(theCallback);
    }

    /**
     * If you want to customize the default Later button text
     *
     * @param laterButtonText The later button text to be used.
     */
    public void setLaterButtonText(final String laterButtonText) {
        this.laterButtonText = laterButtonText;
    }
}
