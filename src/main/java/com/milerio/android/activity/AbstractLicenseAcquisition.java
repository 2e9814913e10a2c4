/*
 * Base screen that validates a license, showing a progress view in place of the content view while
 * the check runs and reporting the outcome in a single dialog. validateLicense hands the
 * application's ExpiryChecker and a shared static handler to doValidate. A result reaches
 * onLicenseResult either directly, when validation cannot start, or through onLicenseCallback;
 * onLicenseResult builds the text with the subclass's buildMessage and shows the dialog.
 * setupViews must supply both views before anything calls showProgress. The progress start time
 * and the dialog state survive recreation through the saved-state bundle.
 */
package com.milerio.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.expiry.ExpiryChecker;
import app.expiry.LicenseValidationHandler;
import app.log.LogManager;
import app.log.Logger;
import app.license.License;

import com.milerio.android.TApplication;

public abstract class AbstractLicenseAcquisition extends Activity implements LicenseValidationHandler.LicenseListener {
    public static Logger logger = LogManager.getLogger("LicenseAcquisition");
    /**
     * Static and shared by all instances; onResume and onPause make only the resumed instance its
     * listener.
     */
    public static final LicenseValidationHandler validationHandler = new LicenseValidationHandler(true);
    public String dialogMessage;
    public boolean dialogSuccess;
    public String licenseDetail;

    public long progressStartTime;
    public View progressView, contentView;
    
    public abstract String buildMessage(int type, int response, String value, Throwable error);
    
    /**
     * Starts a validation only on a fresh launch whose intent carries progressStarted=true, and
     * passes null so no license data is set; on recreation the saved state is restored instead.
     */
    public void setupViews(Bundle savedInstanceState, View progressView, View contentView) {
        this.progressView = progressView;        
        this.contentView  = contentView;
        
        Intent i = getIntent();
        boolean validate = i.getBooleanExtra("progressStarted", false);
        if (savedInstanceState == null && validate) {
            validateLicense(null);
        } else {
            restoreState(savedInstanceState);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Same key name as the intent extra, but here it holds the start time in milliseconds,
        // which is zero when no progress is shown.
        outState.putLong("progressStarted", progressStartTime);
        outState.putString("dlgMsg", dialogMessage);
        outState.putBoolean("dlgSuccess", dialogSuccess);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }
    
    /**
     * Restore this activity state using the passed saved state.
     * 
     * @param savedInstanceState the saved state of the activity
     */
    public final void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // A saved nonzero start time survives the showProgress(true) call below, because a new
        // time is stamped only when the stored one is zero or less.
        progressStartTime = savedInstanceState.getLong("progressStarted");
        dialogMessage = savedInstanceState.getString("dlgMsg");
        dialogSuccess = savedInstanceState.getBoolean("dlgSuccess", false);
        
        // Ensure the progress state is displayed again
        showProgress(progressStartTime > 0);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public Dialog onCreateDialog(int id) {
        TApplication app = (TApplication) super.getApplication();
        Dialog dialog = null;

        switch (id) {
        case DIALOG_VALIDATION:
            dialog = new AlertDialog.Builder(this) 
            .setTitle(app.getAppDisplayName())
            .setIcon(dialogSuccess ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert)
            .setCancelable(true)
            .setMessage(dialogMessage)
            .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                // The OK button returns RESULT_OK whether validation succeeded or not;
                // licenseDetail holds the value of the last successful result, or null if there
                // was none.
                Intent data = new Intent();
                data.putExtra("licenseDetail", licenseDetail);
                setResult(Activity.RESULT_OK, data);
                finish();
            })
            .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        validationHandler.listener = null;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        validationHandler.listener = this;
    }
    
    public boolean validateLicense(String data) {
        showProgress(true);
        boolean result = false;
        try {
            logger.info("validating license...");
            TApplication app = (TApplication) super.getApplication();
            result = doValidate(app.getLicenseValidator(), data, validationHandler);
            // A false return is reported with response 1, so the dialog shows the alert icon.
            if (!result) {
                onLicenseResult(79, 1, "Service not available", null);
            }
        } catch (Throwable error) {
            onLicenseResult(79, 1, "Internal error", error);
            result = false;
        }
        return result;
    }
    
    public boolean doValidate(ExpiryChecker licenseChecker, String code, License.Callback callback) {
        licenseChecker.listener = callback;
        License<String> license = licenseChecker.createLicense();
        if (code != null) {
            try {
                // Expiration is set to -1 before the data is applied and to -3 if applying it
                // throws; in that case the callback receives the error, yet startValidation below
                // still runs.
                licenseChecker.expiration = -1L;
                license.set(code);
            } catch (Exception error) {
                licenseChecker.expiration = -3L;
                ExpiryChecker.log.error("License validation error while setting data", error);
                License.Callback cb = licenseChecker.listener;
                if (cb != null) {
                    cb.onResult(license, "Error while setting data", error);
                }
            }
        }
        return licenseChecker.startValidation(license);
    }
    
   /**
    * Show a progress bar during the License verification.
    */
    public void showProgress(boolean show) {
        // The time is stamped only on the first call that shows progress, so repeated calls keep
        // the original time; hiding resets it to zero.
        if (!show) {
            progressStartTime = 0;
        } else if (progressStartTime <= 0) {
            progressStartTime = System.currentTimeMillis();
        }
        
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        contentView.setVisibility( show ? View.GONE    : View.VISIBLE);
    }
    
    /**
     * Called when the result of the validation is received.
     * 
     * @param type the type of validated license
     * @param response the response status
     * @param value the value of the validated license
     * @param error the reason of the failure or null in case of success
     */
    public void onLicenseResult(int type, int response, String value, Throwable error) {
        // Response 0 is the only success value; any other response leaves licenseDetail as it was.
        // Progress is hidden before the dialog appears.
        dialogSuccess = (response == 0);
        dialogMessage = buildMessage(type, response, value, error);
        if (dialogSuccess) {
            licenseDetail = value;
        }
        
        showProgress(false);
        showDialog(DIALOG_VALIDATION);
        
        if (!dialogSuccess) {
            logger.error("License validation failed: " + value, error);
        }
    }
    
    
    /**
     * Receives results delivered through the listener interface and routes them unchanged to
     * onLicenseResult.
     */
    public void onLicenseCallback(int type, int response, String value, Throwable error) {
        onLicenseResult(type, response, value, error);
    }
    
    /**
     * Id passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_VALIDATION = 1;
}
