/*
 * A shared, stateless dialog button listener that cancels whichever dialog it is attached to, no
 * matter which button fired.
 */
package app.common;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, final int which) {
        dialog.cancel();
    }

    public static final CancelClickListener INSTANCE = new CancelClickListener();

    private CancelClickListener() {
    }
}
