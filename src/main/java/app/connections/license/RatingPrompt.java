package app.connections.license;

import android.content.Context;
import android.content.SharedPreferences;

import app.preferences.PreferenceBase;
import app.support.AppRatingManager;

/**
 * App rating manager that shows the rating prompt only after a number of sent items has been reached.
 */
public class RatingPrompt extends AppRatingManager {
	/** Preference key for the number of sent items. */
	private static final String KEY_SEND_COUNT = "android_rate_send_count";
	/** The number of sent items to be reached before the rating prompt may be shown. */
	private static final int DEFAULT_SEND_LIMIT = 30;

	/** The number of sent items counted so far. */
	public int sendCount;


	public RatingPrompt(Context context, boolean isOemBuild) {
		super(context, isOemBuild);
	}

	/** Returns the singleton instance.<br><b>Must</b> be created before use!!! */
	public static RatingPrompt getInstance() {
		// The instance is set by the base class when a RatingPrompt is constructed; any other
		// subclass instance makes the cast fail.
		AppRatingManager instance = AppRatingManager.instance;
		if(instance == null)
			throw new NullPointerException("Internal Error: AppRating instance must be created before use!");
		return (RatingPrompt)instance;
	}

	@Override
	public void reset() {
		super.reset();

		// we set our own default values and override the super's
		PreferenceBase preferences = getPreferences();
		// The stored count is reloaded on every reset, so a reset of the base state does not clear
		// sent items.
		sendCount = preferences.preferences.getInt(KEY_SEND_COUNT, 0);
	}

	@Override
	public boolean shouldShowPrompt() {
		// When disabled this always returns false, so the prompt is never shown.
		if(isDisabled()) {
			return false;
		} else {
			return hasReachedLimit() && super.shouldShowPrompt();
		}
	}

	/**
	 * Increments the <i>send-count</i> of this instance and stores it, if enabled and the limit is not reached yet.
	 */
	public synchronized void incrementSendCount() {
		// The count stops at the limit (30), so the stored value never exceeds it and no saves
		// happen after reaching it.
		if( isEnabled() && sendCount<DEFAULT_SEND_LIMIT) {
			sendCount++;

			PreferenceBase preferences = getPreferences();
			SharedPreferences.Editor	editor = preferences.getEditor();
			editor.putInt(KEY_SEND_COUNT, sendCount);
			preferences.commit();
		}
	}

	/**
	 * Checks whether the <i>send-count</i> has reached the limit.
	 *
	 * @return <code>true</code> if the limit has been reached; <code>false</code> otherwise.
	 */
	public synchronized boolean hasReachedLimit() {
		// Synchronized to read sendCount consistently with incrementSendCount.
		return sendCount >= DEFAULT_SEND_LIMIT;
	}
}
