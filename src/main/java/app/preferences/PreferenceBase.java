package app.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Provides most methods to modify the settings saved in a specific {@link SharedPreferences} storage.
 */

public class PreferenceBase {


    public SharedPreferences preferences;
    public SharedPreferences.Editor  editor;
    public boolean autoCommit;
    public Context context;

    /**
     * Creates an instance and sets the default shared preferences of this application.
     *
     * @param sharedPreferences The shared preferences instance to be used. If <code>null</code>, the default shared preferences of this application is used.
     * @param autoCommit The flag that indicates whether every preferences change (set vs. commit) is done immediately or not.
     * @param context The application context
     */
    public PreferenceBase(Context context, SharedPreferences sharedPreferences, boolean autoCommit)
    {
        // Only the application context is kept, so an activity passed in is not held by this
        // object.
        this.context = context != null ? context.getApplicationContext() : null;

        if(sharedPreferences == null)
        {
            // The context passed in is used here, not the application context saved above; a null
            // context with null preferences fails here.
            this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        else
        {
            this.preferences = sharedPreferences;
        }
        this.autoCommit = autoCommit;

        this.editor = null;
    }

    public final boolean contains(String key)
    {
        return preferences.contains(key);
    }

    /**
     * Returns an {@link SharedPreferences.Editor Preference Editor}. A new editor is only created if the current editor has been committed; otherwise the
     * current editor is returned.
     *
     * @return The created or the current <code>SharedPreferences.Editor</code>.
     */
    @SuppressLint("CommitPrefEdits")
    public final SharedPreferences.Editor getEditor()
    {
        if (this.editor == null)
        {
            this.editor = this.preferences.edit();
        }

        return this.editor;
    }

    /**
     * Commits any changes to the preferences, if auto-commit is set to <code>true</code>.
     *
     * @return <code>true</code> if auto-commit is off or the new values were successfully written to persistent storage, <code>false</code> otherwise.
     */
    public boolean commit()
    {
        boolean result;
        if (this.autoCommit)
        {
            if (this.editor != null)
            {
                result = this.editor.commit();
                this.editor = null;
            }
            else
            {
                // With auto-commit on and nothing edited, the result is false even though nothing
                // failed.
                result = false;
            }
        }
        else
        {
            // With auto-commit off nothing is written; the pending editor stays open and the
            // caller reports success.
            result = true;
        }
        return result;
    }

}
