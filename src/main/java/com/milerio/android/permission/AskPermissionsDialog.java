/*
 * A dialog-styled activity that names the permission groups passed in an EnumSet extra, with each
 * group name shown in bold inside the explanatory text. Yes broadcasts an OPEN_ACTIVITY callback,
 * and No broadcasts the finished signal for the stored successor activity; both then close the
 * dialog. Tapping outside closes it without sending either broadcast.
 */
package com.milerio.android.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.widget.Button;
import android.widget.TextView;

import app.permission.Permission;
import app.permission.PermissionRequester;
import app.permission.PermissionUtils;
import app.common.AppUtils;
import app.log.Logger;

import com.milerio.android.bluescanner.full.R;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.TreeSet;

public class AskPermissionsDialog extends Activity {
    public Context appContext;
    /**
     * The extra key is qualified by this class's name. Its value is read back as a serialized
     * EnumSet of Permission.
     */
    public static final String MISSING_PERMISSIONS_EXTRA = AppUtils.getQualifiedName(AskPermissionsDialog.class, "EXTRA_MISSING_PERMISSIONS");
    public PermissionRequester permissionStore;

    static {
        Logger logger = PermissionUtils.log;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.commons_ask_permission_dialog);
        this.setFinishOnTouchOutside(true);

        this.appContext = this.getApplicationContext();
        this.permissionStore = PermissionRequester.getInstance(this.appContext, 0);
        EnumSet<Permission> missing = (EnumSet<Permission>) this.getIntent().getSerializableExtra(MISSING_PERMISSIONS_EXTRA);
        // Without the extra, the title and text keep their layout defaults, but both buttons still
        // work.
        if (missing != null) {
            // The TreeSet sorts the labels and merges duplicates. Two permissions that share a
            // group label therefore appear only once in the joined text.
            TreeSet<String> missingPermissions = new TreeSet();
            Iterator permissionIterator = missing.iterator();

            while(permissionIterator.hasNext()) {
                Permission p = (Permission)permissionIterator.next();
                missingPermissions.add(this.getString(p.groupLabel));
            }

            this.setTitle(R.string.commons_ask_permission_dialog_title);
            TextView text = (TextView) this.findViewById(R.id.commons_ask_permission_dialog_text);
            String t = this.getString(R.string.commons_ask_permission_dialog_text, new Object[]{TextUtils.join(", ", missingPermissions)});
            SpannableString spannable = new SpannableString(t);
            Iterator nameIterator = missingPermissions.iterator();

            while(nameIterator.hasNext()) {
                String s = (String)nameIterator.next();
                // indexOf returns the first occurrence in the formatted text. If the template text
                // or another label contains the same words earlier, the bold span lands on that
                // earlier match. StyleSpan(1) is Typeface.BOLD.
                int pos = t.indexOf(s);
                spannable.setSpan(new StyleSpan(1), pos, pos + s.length(), 0);
            }

            text.setText(spannable);
        }

        Button buttonYes = (Button) this.findViewById(R.id.commons_ask_permission_dialog_button_yes);
        Button buttonNo = (Button) this.findViewById(R.id.commons_ask_permission_dialog_button_no);
        buttonYes.setOnClickListener((v) -> {
            String callSettingsAction = PermissionRequester.buildActionName("OPEN_ACTIVITY", this.appContext.getApplicationContext());
            PermissionRequester.sendCallbackBroadcast(this.appContext, callSettingsAction);
            this.finish();
        });
        buttonNo.setOnClickListener((v) -> {
            PermissionRequester.sendFinishedBroadcast(this.appContext, this.permissionStore.successorActivity);
            this.finish();
        });
    }
}
