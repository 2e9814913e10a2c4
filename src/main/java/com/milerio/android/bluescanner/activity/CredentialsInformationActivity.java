/*
 * Shows the stored user and secret in read-only fields, and shares them through a chooser when the
 * share button is tapped. The static shareCredentials can be called from any Context: it
 * HTML-encodes both values into the share body and sends them as styled text, plus raw HTML on API
 * 16 and later. If no app can handle the share, a toast is shown.
 */
package com.milerio.android.bluescanner.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.milerio.android.bluescanner.IdRes;
import com.milerio.android.bluescanner.LayoutRes;
import com.milerio.android.bluescanner.StringRes;
import com.milerio.android.bluescanner.service.CredentialsStore;
import com.milerio.commons.logger.Logger;
import com.milerio.commons.logger.LoggerFactory;

/**
 * Activity-class to display the credentials of the Bluescanner and allow user to share them.
 */
public class CredentialsInformationActivity extends Activity implements View.OnClickListener {

    protected static Logger logger = LoggerFactory.getLogger("Acme CredentialsInformationActivity");

    private EditText userField, secretField;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set activity layout
        setContentView(LayoutRes.credentialsInformation);

        // Setup views
        userField = (EditText) findViewById(IdRes.userField);
        userField.setText(CredentialsStore.getUser(getApplicationContext()));
        // Disabling makes the field read-only; onClick still reads its text for sharing.
        userField.setEnabled(false);

        secretField = (EditText) findViewById(IdRes.secretField);
        secretField.setText(CredentialsStore.getSecret(getApplicationContext()));
        secretField.setEnabled(false);

        ((ImageButton) findViewById(IdRes.shareButton)).setOnClickListener(this);

        TextView helpText = (TextView) findViewById(IdRes.helpText);
        // The help string is parsed as HTML, and LinkMovementMethod makes its links tappable.
        helpText.setText(Html.fromHtml(getString(StringRes.credentialsHelp)));
        helpText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(final View v) {
        // Shares the values currently in the fields, which are loaded from CredentialsStore in
        // onCreate.
        shareCredentials(this, userField.getText().toString(), secretField.getText().toString());
    }

    /**
     * Sharing credentials with another activity. Useful for transferring the credentials to another device than the
     * current.
     */
    public static void shareCredentials(Context c, String user, String secret) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/html");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, c.getString(StringRes.shareCredentialsSubject));
        // Both values are HTML-encoded, so characters such as < or & in them do not break the
        // markup of the body.
        String formattedSharedMessage = c.getString(StringRes.shareCredentialsBody, TextUtils.htmlEncode(user),
                TextUtils.htmlEncode(secret));
        shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(formattedSharedMessage));
        // EXTRA_HTML_TEXT was added in API 16, so older devices get only the styled EXTRA_TEXT.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, formattedSharedMessage);
        }
        try {
            // The chooser always asks the user to pick a target; ActivityNotFoundException is
            // turned into a toast.
            c.startActivity(Intent.createChooser(shareIntent, c.getString(StringRes.shareCredentialsChooser)));
        } catch (ActivityNotFoundException e) {
            // No app found to share with
            Toast.makeText(c, StringRes.noShareApp, Toast.LENGTH_SHORT).show();
        }
    }
}
