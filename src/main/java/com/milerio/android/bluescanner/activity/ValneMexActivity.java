package com.milerio.android.bluescanner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.milerio.android.TApplication;
import com.milerio.android.bluescanner.StringRes;
import com.milerio.android.bluescanner.TrialNoticeDialog;

/**
 * Shows a notice dialog that cannot be cancelled by the user.
 * 
 */
public class ValneMexActivity extends Activity implements DialogInterface.OnClickListener {

    /** The type of dialog read from the saved state or the intent extras. */
    int dialogBoxType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dialog type used when no extras are given
        int valToShow = 2;
        if (savedInstanceState != null) {
            valToShow = savedInstanceState.getInt("dialogBoxToShow", 0);
        } else {
            // Get the extras from intent
            Intent intent = getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    valToShow = extras.getInt("dialogBoxToShow", 2);
                }
            }
        }

        // Only 0, 2 and 3 are accepted; any other value becomes 0.
        switch (valToShow) {
            case 0:
            case 2:
            case 3:
                dialogBoxType = valToShow;
                break;
            default:
                dialogBoxType = 0;
                break;
        }

        // Always opens dialog id 1, the trial notice. dialogBoxType only affects what is saved,
        // because ids 2 and 3 are never requested here.
        showDialog(1);
    }

    /**
     * Saves the shown dialog to the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The base class is not called here, so only this value is saved for restoring.
        outState.putInt("dialogBoxToShow", dialogBoxType);
    }

    /**
     * This method is called when an activity is started with <code>{@link Activity#showDialog(int)}</code>.
     * 
     * @param id
     *            that was passed in <code>{@link Activity#showDialog(int)}</code>
     * @return the new <code>android.app.Dialog</code> appropriate for this activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        TApplication app = (TApplication) super.getApplication();
        switch (id) {
            // Dialog with info about trial mode
            case 1: {
                TrialNoticeDialog alert = new TrialNoticeDialog(this, new TrialDismissListener(this));
                alert.setTitle(getString(StringRes.trialTitle));
                alert.setMessage(getString(StringRes.trialMessage, app.getAppName()));
                // The trial notice cannot be cancelled; it closes only through its own listener.
                alert.setCancelable(false);
                dialog = alert;
                break;
            }
            case 2: {
                // Notice dialog with a confirm and a neutral button
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(app.getAppName());
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(StringRes.noticeMessage);
                builder.setPositiveButton(StringRes.noticeConfirm, this);
                builder.setNeutralButton(StringRes.noticeMoreInfo, this);
                dialog = builder.create();
                // Cancelling this notice goes to ExitOnCancelListener instead of simply closing
                // it.
                dialog.setOnCancelListener(new ExitOnCancelListener(this));
                break;
            }
            case 3: {
                // Notice dialog that can only be confirmed
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(app.getAppName());
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(StringRes.finalNoticeMessage);
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, this);
                dialog = builder.create();
                break;
            }
        }

        return dialog;
    }

    /**
     * Standard callback method for dialog button clicks.
     * 
     * @param dialog
     *            the concerned dialog.
     * @param which
     *            specifies which button was pressed. Handled values are DialogInterface.BUTTON_POSITIVE and
     *            DialogInterface.BUTTON_NEUTRAL.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Check the button that was clicked
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                finish();
                break;
            }
            // The neutral button opens the information link through the launcher and then closes
            // this activity.
            case DialogInterface.BUTTON_NEUTRAL: {
                com.milerio.android.activity.AppLinkLauncher launcher = new com.milerio.android.activity.AppLinkLauncher(this);
                launcher.onClick(dialog, which);
                finish();
                break;
            }
            default: {
                break;
            }
        }
    }
}
