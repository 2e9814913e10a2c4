/*
 * Mutable holder for how the rating dialog looks. Each text has a String field and a resource id
 * field side by side, and the button flags default to shown.
 */
package rating;

import android.view.View;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * What the rating dialog shows: texts (or their resource ids), buttons and the callback.
 */
public class RatingDialogConfig {
    public boolean showTitle = true;
    public String title;
    public int titleResId;
    public String message;
    public int messageResId;
    public boolean cancelable;
    public View view;
    public String positiveText;
    public int positiveTextResId;
    public boolean showNeutralButton = true;
    public String neutralText;
    public int neutralTextResId;
    public boolean showNegativeButton = true;
    public String negativeText;
    public int negativeTextResId;
    public Reference<RatingCallback> callbackRef;

    /**
     * The callback is held only weakly, so it can be garbage-collected unless the caller keeps its
     * own reference. Anyone reading callbackRef must handle get() returning null.
     */
    public void setCallback(RatingCallback callback) {
        callbackRef = new WeakReference<RatingCallback>(callback);
    }
}
