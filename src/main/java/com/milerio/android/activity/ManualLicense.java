/*
 * Screen where the user enters a license code: the execute button is enabled only while the code
 * field has text, and the device serial is shown below the field. Pressing execute passes the code
 * to the inherited validateLicense. When no device serial is available, it requests the
 * phone-state permission instead. buildMessage maps each validation result to a message string.
 */
package com.milerio.android.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.permission.Permission;
import app.permission.PermissionRequester;
import app.log.LogManager;
import app.log.Logger;

import com.milerio.android.TApplication;
import com.milerio.android.bluescanner.full.R;

import java.util.EnumSet;

public class ManualLicense extends AbstractLicenseAcquisition implements View.OnClickListener, TextWatcher {

    public static Logger logger = LogManager.getLogger("ManualLicense");

    public EditText codeEdit;

    public Button executeButton;

    public TextView deviceIdText;

    /**
     * Every edit refreshes the button state and the device ID line.
     */
    @Override
    public void afterTextChanged(Editable s) {
        updateViews();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // not used
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // not used
    }

    /**
     * The serial is read again on each call, so onResume shows a serial that has become available
     * while the screen was away.
     */
    public final void updateViews() {
        boolean validCode = !TextUtils.isEmpty(codeEdit.getText());
        executeButton.setEnabled(validCode);

        String appId = ((TApplication) getApplication()).getDeviceSerial();
        if (TextUtils.isEmpty(appId)) {
            appId = getString(R.string.commons_preferences_unavailable);
        }
        deviceIdText.setText(getString(R.string.commons_manual_license_device_id, appId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.commons_manual_license);
        View form = super.findViewById(R.id.manual_license_form);
        View progress = super.findViewById(R.id.manual_license_layProgress);

        this.codeEdit = (EditText) super.findViewById(R.id.manual_license_edCode);
        this.codeEdit.addTextChangedListener(this);

        this.executeButton = (Button) super.findViewById(R.id.manual_license_btExecute);
        this.executeButton.setOnClickListener(this);

        this.deviceIdText = (TextView) super.findViewById(R.id.manual_license_tvDeviceId);

        // Must run after all three views are looked up, because it reads each of them.
        this.updateViews();
        super.setupViews(savedInstanceState, progress, form);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.updateViews();
    }

    @Override
    public void onClick(View view) {
        if (view == this.executeButton) {
            String code = this.codeEdit.getText().toString();
            if (code.length() != 0) {
                // The literal #DEBUG# sets this logger's level to 0 and clears the field instead
                // of validating.
                if (code.equals("#DEBUG#")) {
                    logger.setLevel((short) 0);
                    Toast.makeText(this, "Log level changed", Toast.LENGTH_SHORT).show();
                    this.codeEdit.setText("");
                } else if (!TextUtils.isEmpty(((TApplication) getApplication()).getDeviceSerial())) {
                    this.validateLicense(code);
                } else {
                    PermissionRequester.getInstance(this, 0).checkPermissions(EnumSet.of(Permission.READ_PHONE_STATE));
                }
            }
        }
    }

    /**
     * Request type 79 selects the Google-specific texts for results 0 to 2, and result 3 always
     * gives the reset text. An unknown result keeps the exception text and replaces the message,
     * e.g. result 9 formats "Unsupported result 9" into it.
     */
    @Override
    public String buildMessage(int requestType, int result, String message, Throwable throwable) {
        boolean billing = requestType == 79;
        int msg = R.string.commons_manual_license_msg_license_exception;
        switch (result) {
        case 1:
            msg = billing ? R.string.commons_manual_license_msg_license_google_ko
                    : R.string.commons_manual_license_msg_license_exception;
            break;

        case 2:
            msg = billing ? R.string.commons_manual_license_msg_license_google_ko
                    : R.string.commons_manual_license_msg_license_unknown;
            break;

        case 0:
            msg = billing ? R.string.commons_manual_license_msg_license_google_ok
                    : R.string.commons_manual_license_msg_license_saved;
            break;

        case 3:
            msg = R.string.commons_manual_license_msg_license_reset;
            break;

        default:
            message = "Unsupported result " + result;
            break;
        }

        return getString(msg, message);
    }

}
