/*
 * Receives the clicked button's id from the three rating click listeners.
 */
package rating;

/**
 * Told which button of the rating dialog was clicked ({@link android.content.DialogInterface} button ids).
 */
public interface RatingCallback {
    void onClickButton(int which);
}
