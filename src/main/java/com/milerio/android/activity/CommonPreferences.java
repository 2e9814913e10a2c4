/*
 * Base preference screen that inflates a preference XML resource, attaches click handlers to a set
 * of common entries and routes every click through onPreferenceClick. showLicenseStatus either
 * shows a cached status dialog built by onCreateDialog or starts a license acquisition. The result
 * of that acquisition comes back through the static licenseCallback to onLicenseResult while a
 * screen is resumed. Settings import returns through onActivityResult under request code 111 and
 * manual licensing under request code 1. Subclasses pass their own resource to the constructor and
 * extend behaviour through customizePreferences, updatePreferenceStates and onLicenseAcquired,
 * which do nothing here.
 */
package com.milerio.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.AppInfo;
import app.common.AppUtils;
import app.common.CancelClickListener;
import app.expiry.ExpiryChecker;
import app.expiry.LicenseValidationHandler;
import app.log.LogManager;
import app.log.Logger;
import app.permission.PermissionRequester;
import app.preferences.CommonPreferenceKeys;
import app.preferences.InvalidPreferenceException;
import app.preferences.PreferencesAdmin;
import app.preferences.PreferencesFile;
import app.ui.setup.UpgradeClickListener;

import com.milerio.android.TApplication;
import com.milerio.android.bluescanner.full.R;
import com.milerio.android.preference.PreferencesActivity_About;
import com.milerio.android.vending.billing.activity.IabListActivity;
import com.milerio.android.view.AssetWebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonPreferences extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, LicenseValidationHandler.LicenseListener {

    public static Logger logger = LogManager.getLogger("ACME CommonsPreferences");

    /**
     * Lazily filled cache for isManualLicenseAvailable, where null means not yet computed; being
     * static, the result is shared by every instance for the life of the process.
     */
    public static Boolean manualLicenseAvailable;

    /**
     * Shared handler set as the validator's listener when a check starts; onResume points it at
     * the current instance and onPause clears it, so only a resumed instance is registered for
     * results.
     */
    public static LicenseValidationHandler licenseCallback = new LicenseValidationHandler(false);

    /**
     * Resource inflated in onCreate; changing it after onCreate does not affect the screen already
     * built.
     */
    public int preferencesResId;

    /**
     * Non-null only while a check started by showLicenseStatus is waiting; the dismiss listener
     * and onLicenseResult both clear it, and onLicenseResult ignores results while it is null, so
     * cancelling the wait also drops the outcome.
     */
    public ProgressDialog progressDialog;

    /**
     * Defaults to the shared commons preference resource.
     */
    public CommonPreferences() {
        this(R.xml.commons_preferences);
    }

    public CommonPreferences(int preferenceResId) {
        super();
        this.preferencesResId = preferenceResId;
    }

    /**
     * Example: with a usable expiration and forceLicenseCheck false, the status dialog (id 5) is
     * shown even when the license has expired. With forceLicenseCheck true, an expired license
     * falls through to the else branch. There, a demo build whose license state is not 66 gets the
     * demo dialog (id 3), and any other case starts a fresh check behind a cancelable progress
     * dialog.
     */
    public void showLicenseStatus(boolean forceLicenseCheck) {
        TApplication app = (TApplication) getApplication();
        ExpiryChecker licenseInfo = app.getLicenseValidator();

        long expDate = licenseInfo.getExpiration();
        if (ExpiryChecker.isExpirationUsable(expDate) && (forceLicenseCheck == false || ExpiryChecker.getLicenseState(expDate) != ExpiryChecker.ExpiryStatus.EXPIRED)) {
            super.showDialog(5);
        } else {
            final boolean isLicenseForTeStart = licenseInfo.state != 66 && licenseInfo.application.isDemoBuild();
            if (isLicenseForTeStart) {
                super.showDialog(3);
            } else {
                // Routes the validator's result through the shared handler, which forwards it to
                // whichever instance is currently registered.
                licenseInfo.listener = licenseCallback;
                this.progressDialog = new ProgressDialog(this);
                this.progressDialog.setMessage(getString(R.string.commons_preferences_license_status_dialog_msg_wait));
                this.progressDialog.setCancelable(true);
                this.progressDialog.setOnDismissListener((dialog) -> {
                    this.progressDialog = null;
                });
                this.progressDialog.show();

                // A check that is already VALIDATING is not started again; the progress dialog
                // just waits for that check's result.
                if (ExpiryChecker.getLicenseState(expDate) != ExpiryChecker.ExpiryStatus.VALIDATING) {
                    licenseInfo.acquireLicense();
                }
            }
        }
    }

    /**
     * Must be called before onCreate, because that is where the resource is inflated.
     */
    public void setPreferencesResource(int preferencesResId) {
        this.preferencesResId = preferencesResId;
    }

    /**
     * Hook called last in onCreate, after the common entries are bound, so overrides can find
     * those entries and rebind them.
     */
    public void customizePreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {
        // just ignore in default implementation
    }

    /**
     * Builds each dialog once for showDialog: ids 1 and 2 are version and credits, 5 and 6 are
     * license status, 3 is the demo notice whose OK button starts the upgrade path, 8 is
     * validation failure, and any other id yields null.
     */
    @Override
    public Dialog onCreateDialog(final int id) {
        final TApplication app = (TApplication) getApplication();
        switch (id) {
        case 1:
            return createVersionDialog();
        case 2:
            return createCreditsDialog();
        case 5:
        case 6: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(AppInfo.getInstance().name)
                    .setIcon(android.R.drawable.ic_dialog_info).setCancelable(true)
                    .setMessage(getLicenseMessage(id, app)).setPositiveButton(android.R.string.ok, null);
            if (app.isIabAvailable()) {
                builder.setNeutralButton(R.string.commons_preferences_license_status_dialog_btn_billing,
                        new UpgradeClickListener(this));
            }
            // The builder holds a single neutral button, so when manual licensing is available its
            // button replaces the billing button set just above.
            addManualLicenseButton(builder);
            return builder.create();
        }
        case 3:
            return new AlertDialog.Builder(this).setTitle(AppInfo.getInstance().name).setIcon(android.R.drawable.ic_dialog_info).setCancelable(true)
                    .setMessage(getLicenseMessage(id, app)).setPositiveButton(android.R.string.ok, new UpgradeClickListener(CommonPreferences.this))
                    .setNegativeButton(android.R.string.cancel, null).create();
        case 8: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(AppInfo.getInstance().name)
                    .setIcon(android.R.drawable.ic_dialog_alert).setMessage(getLicenseMessage(id, app))
                    .setCancelable(true);
            if (app.isIabAvailable()) {
                builder.setPositiveButton(android.R.string.ok, new UpgradeClickListener(this));
                builder.setNeutralButton(android.R.string.cancel, null);
            } else {
                builder.setPositiveButton(android.R.string.ok, null);
                addManualLicenseButton(builder);
            }
            return builder.create();
        }
        default:
            return null;
        }
    }

    /**
     * showDialog reuses dialogs created by onCreateDialog, so the messages of dialogs 5 and 8 are
     * recomputed here on each show to reflect the current expiry and error text.
     */
    @Override
    public void onPrepareDialog(final int id, final Dialog dialog) {
        switch (id) {
        case 5:
        case 8:
            TApplication app = (TApplication) getApplication();
            ((AlertDialog) dialog).setMessage(getLicenseMessage(id, app));
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and clearing in onPause keeps the static handler from pointing at a
        // paused instance; subclasses refresh their entry states each time the screen returns.
        licenseCallback.listener = this;
        updatePreferenceStates();
    }

    @Override
    public void onPause() {
        super.onPause();
        licenseCallback.listener = null;
    }

    /**
     * Only RESULT_OK results are handled. Request 1 comes from startManualLicense and request 111
     * from the import chooser. super is called in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 1:
                intent.getStringExtra("licenseDetail");
                onLicenseAcquired();
                break;
            case 111:
                Uri settingsUri = intent.getData();
                if (settingsUri == null) {
                    Toast.makeText(CommonPreferences.this,
                            getString(R.string.commons_preferences_import_preferences_invalid_file), Toast.LENGTH_LONG)
                            .show();
                } else {
                    String settingsFile = AppUtils.getFilePathFromUri(this, settingsUri);
                    if (settingsFile.startsWith("file://"))
                        settingsFile = settingsFile.substring(7);
                    try {
                        PreferencesAdmin admin = PreferencesAdmin.getInstance();
                        PreferencesFile file = admin.pendingFile;
                        // A pending file with the same path is reused; any other path replaces it
                        // and records the new import path.
                        if (file == null || file.path.equals(settingsFile) == false) {
                            admin.importPath = settingsFile;
                            admin.pendingFile = PreferencesFile.create((TApplication) admin.context, settingsFile);
                        }
                        admin.loadPreferences(admin.pendingFile);
                        // The activity restarts itself with its own intent so that every entry is
                        // re-read from the imported values.
                        Intent intent1 = getIntent();
                        finish();
                        startActivity(intent1);
                        Toast.makeText(CommonPreferences.this,
                                getString(R.string.commons_preferences_import_preferences_message, settingsFile),
                                Toast.LENGTH_LONG).show();
                    } catch (InvalidPreferenceException e) {
                        Toast.makeText(CommonPreferences.this,
                                getString(R.string.commons_preferences_import_preferences_error, settingsFile, e.getLocalizedMessage()),
                                Toast.LENGTH_LONG).show();
                    } // end try
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Called when the manual license activity returns RESULT_OK; the base implementation does
     * nothing and returns false.
     */
    public boolean onLicenseAcquired() {
        return false;
    }

    public void updatePreferenceStates() {
        // NOP in base implementation
    }

    /**
     * Computed once per process: the application must report manual license support, and
     * ManualLicense must be reported as a declared activity.
     */
    public boolean isManualLicenseAvailable() {
        if (manualLicenseAvailable == null) {
            TApplication app = (TApplication) super.getApplication();
            manualLicenseAvailable = app.hasManualLicense();
            manualLicenseAvailable = manualLicenseAvailable && app.isActivityDeclared(ManualLicense.class);
        }
        return manualLicenseAvailable;
    }

    /**
     * Loads credits.html from the application's asset directory into a web view inside a closable
     * dialog.
     */
    public Dialog createCreditsDialog() {
        TApplication app = (TApplication) getApplication();

        AssetWebView webView = new AssetWebView(this);
        webView.loadAsset("credits.html", app.getAssetsDir());
        return new AlertDialog.Builder(this).setTitle(getString(R.string.commons_credits_title))
                .setIcon(android.R.drawable.ic_dialog_info).setCancelable(true).setView(webView).setCancelable(true)
                .setPositiveButton(R.string.commons_button_close, null).create();
    }

    public Dialog createVersionDialog() {
        TApplication app = (TApplication) super.getApplication();

        View versionLayout = LayoutInflater.from(this).inflate(R.layout.commons_dlg_version, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(AppInfo.getInstance().name)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(true)
                .setView(versionLayout)
                .setCancelable(true)
                .setNeutralButton(R.string.commons_version_btn_credits, (dialog, which) -> {
                    super.showDialog(2);
                })
                .setPositiveButton(R.string.commons_button_close, null);

        String text = app.getVersionName();
        text = getString(R.string.commons_version_text, text);
        TextView textView = versionLayout.findViewById(R.id.commons_version_text);
        textView.setText(text);

        text = getString(R.string.commons_version_copyright, getString(R.string.commons_version_years));
        textView = versionLayout.findViewById(R.id.commons_version_copyright);
        textView.setText(text);

        textView = versionLayout.findViewById(R.id.commons_version_link);
        // LinkMovementMethod makes the links in this text view respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        return builder.create();
    }

    /**
     * Acts only while this screen's progress dialog is still set. Result 0 re-runs
     * showLicenseStatus without forcing a check, and any other result shows the failure dialog (id
     * 8). Errors raised while dismissing or showing are logged instead of propagated.
     */
    @Override
    public void onLicenseResult(int requestType, int result, String message, Throwable throwable) {
        if (this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
                this.progressDialog = null;
                if (result == 0) {
                    this.showLicenseStatus(false);
                } else {
                    super.showDialog(8);
                }
            } catch (Throwable t) {
                logger.error("Error while showing license validation result", t, new Object[0]);
            }
        }
    }

    /**
     * Handles only the system ID entry, setting its summary to the device serial or to the
     * unavailable text. The new value is ignored and true is returned for every key, so every
     * change is accepted. onCreate calls this directly with a null value just to fill that
     * summary.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object obj) {
        if (preference == null) {
            throw new NullPointerException("Internal Error: preference must not be null");
        }

        String key = preference.getKey();
        if (key.equals(CommonPreferenceKeys.SYSTEMID)) {
            TApplication app = (TApplication) super.getApplication();
            String appId = app.getDeviceSerial();
            preference.setSummary(TextUtils.isEmpty(appId)
                    ? super.getString(R.string.commons_preferences_unavailable) : appId);
        }

        return true;
    }

    /**
     * Compares the key against each common key in turn; a matching key is handled and returns
     * true, and an unknown key returns false.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.equals(CommonPreferenceKeys.LICENSE)) {
            // With in-app billing, the purchase list needs a network connection, and without one
            // only a toast appears; without billing, a forced license check runs.
            if (((TApplication) getApplication()).isIabAvailable()) {
                if (AppUtils.isNetworkConnected(getApplicationContext()))
                    startActivity(new Intent(this, IabListActivity.class));
                else
                    Toast.makeText(getApplicationContext(), R.string.commons_error_no_internet, Toast.LENGTH_SHORT)
                            .show();
            } else {
                this.showLicenseStatus(true);
            } // end if-else billing preference
            return true;
        }
        if (key.equals(CommonPreferenceKeys.ABOUT)) {
            startActivity(new Intent(this, PreferencesActivity_About.class));
            return true;
        }
        if (key.equals(CommonPreferenceKeys.MANUAL)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.commons_preferences_manual_link)));
            startActivity(intent);
            return true;
        }
        if (key.equals(CommonPreferenceKeys.NEWS)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.commons_preferences_news_url)));
            startActivity(intent);
            return true;
        }
        if (key.equals(CommonPreferenceKeys.TERMS_AND_CONDITIONS)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.commons_preferences_terms_and_conditions_link)));
            startActivity(intent);
            return true;
        }
        if (key.equals(CommonPreferenceKeys.PRIVACY_POLICY)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.commons_preferences_privacy_policy_link)));
            startActivity(intent);
            return true;
        }
        if (key.equals(CommonPreferenceKeys.PERMISSIONS)) {
            PermissionRequester.getInstance(this, 0).openPreferences();
            return true;
        }
        if (key.equals(CommonPreferenceKeys.VERSION)) {
            // A boolean resource chooses between the HTML about activity and the version dialog
            // (id 1).
            if (getResources().getBoolean(R.bool.commons_aboutbox_as_html)) {
                startActivity(new Intent(this, AboutActivity.class));
            } else {
                showDialog(1);
            }
            return true;
        }
        if (key.equals(CommonPreferenceKeys.VIDEOS)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.commons_preferences_videos_url)));
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                anfe.printStackTrace();
                logger.error("Cannot open browser: s", anfe, new Object[]{anfe.getMessage()});
            }
            return true;
        }
        if (key.equals(CommonPreferenceKeys.WELCOME)) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.putExtra("backup-finished", true);
            startActivity(intent);

            return true;
        }
        if (key.equals(CommonPreferenceKeys.PREFERENCES_IMPORT)) {
            // Without read-storage permission only a toast is shown; the permission is not
            // requested here.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.commons_toast_no_read_external_storage_permissions), Toast.LENGTH_SHORT).show();
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // A second, vendor-specific pick action is offered as an extra initial choice
                    // next to the system content picker; the chosen file arrives in
                    // onActivityResult under request 111.
                    Intent intentSamsung = new Intent("com.sec.android.app.myfiles.PICK_DATA");
                    intentSamsung.putExtra("CONTENT_TYPE", "*/*");
                    Intent chooser = Intent.createChooser(intent, null);
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentSamsung});
                    startActivityForResult(chooser, 111);
                } catch (Exception e) {
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
                    builderSingle.setTitle(R.string.commons_preferences_import_preferences_no_file_explorer_dialog_title);
                    builderSingle.setMessage(R.string.commons_preferences_import_preferences_no_file_explorer_dialog_message);

                    builderSingle.setPositiveButton(R.string.commons_preferences_import_preferences_no_file_explorer_dialog_yes,
                            (dialog, which) -> {
                                AppUtils.openPlayStore(CommonPreferences.this, dialog, which);
                            })
                            .setNegativeButton(R.string.commons_preferences_import_preferences_no_file_explorer_dialog_no,
                                    CancelClickListener.INSTANCE);
                    AlertDialog alert = builderSingle.create();
                    alert.show();
                }
            }

            return true;
        }
        if (key.equals(CommonPreferenceKeys.PREFERENCES_EXPORT)) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.commons_toast_no_write_external_storage_permissions), Toast.LENGTH_SHORT).show();
            } else {
                // The screen restarts before saving; the toast reports the admin's export path on
                // success and on failure.
                PreferencesAdmin admin = PreferencesAdmin.getInstance();
                try {
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                    admin.savePreferences(admin.exportPreferences);
                    Toast.makeText(CommonPreferences.this,
                            getString(R.string.commons_preferences_export_preferences_message, admin.getExportPath()),
                            Toast.LENGTH_LONG).show();
                } catch (InvalidPreferenceException e) {
                    Toast.makeText(CommonPreferences.this,
                            getString(R.string.commons_preferences_export_preferences_error, admin.getExportPath(), e.getLocalizedMessage()),
                            Toast.LENGTH_LONG).show();
                } // end try
            }

            return true;
        }

        if (key.equals(CommonPreferenceKeys.PASSWORD)) {
            Intent intent = new Intent(this, SettingsPasswordActivity.class);
            // Starts the password screen in a new task, in change-password mode.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(SettingsPasswordActivity.modeExtraKey, SettingsPasswordActivity.PasswordMode.CHANGE_PASSWORD);
            startActivity(intent);
            return true;
        }

        if (key.equals(CommonPreferenceKeys.SYSTEMID)) {
            // Copies the title as the clip label and the summary, filled with the serial at
            // creation, as the clip text; the toast appears even when no clipboard service is
            // returned.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText(preference.getTitle(), preference.getSummary());
            if (clipboard != null) {
                clipboard.setPrimaryClip(clipData);
            }
            Toast.makeText(CommonPreferences.this, R.string.commons_preferences_systemid_clipboard, Toast.LENGTH_LONG)
                    .show();
            return true;
        }

        return false;
    }

    /**
     * Binds this activity as both listeners and treats the key as mandatory.
     */
    public Preference bindPreference(PreferenceScreen screen, String key, boolean onPreferenceClick, boolean onPreferenceChange) {
        return bindPreference(screen, key, onPreferenceClick, this, onPreferenceChange, this, true);
    }

    public Preference bindPreference(PreferenceScreen screen, String key, boolean onPreferenceClick, boolean onPreferenceChange, boolean mandatory) {
        return bindPreference(screen, key, onPreferenceClick, this, onPreferenceChange, this, mandatory);
    }

    /**
     * A missing mandatory key is logged and raised as a NullPointerException, while a missing
     * optional key returns null. Each listener is attached only when its flag is true, so passing
     * false leaves any listener set earlier in place.
     */
    public Preference bindPreference(PreferenceScreen screen, String key, boolean onPreferenceClick, Preference.OnPreferenceClickListener onClickListener,
            boolean onPreferenceChange, Preference.OnPreferenceChangeListener onChangeListener, boolean mandatory) {
        Preference preference = screen.findPreference(key);
        if (preference == null) {
            if (mandatory) {
                String msg = "Cannot find preference '" + key + "'.";
                logger.error(msg);
                throw new NullPointerException(msg);
            }
        } else {
            if (onPreferenceClick) {
                preference.setOnPreferenceClickListener(onClickListener);
            }
            if (onPreferenceChange) {
                preference.setOnPreferenceChangeListener(onChangeListener);
            }
        }

        return preference;
    }

    /**
     * Inflation must come before binding because bindPreference looks entries up on the inflated
     * screen; every common key is bound as optional with click handling only, so a resource may
     * omit any of them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup activity
        addPreferencesFromResource(this.preferencesResId);

        // About details
        PreferenceScreen screen = super.getPreferenceScreen();
        bindPreference(screen, CommonPreferenceKeys.ABOUT, true, this, false, this, false);

        // User manual
        bindPreference(screen, CommonPreferenceKeys.MANUAL, true, this, false, this, false);
        // News
        bindPreference(screen, CommonPreferenceKeys.NEWS, true, this, false, this, false);
        // Videos
        bindPreference(screen, CommonPreferenceKeys.VIDEOS, true, this, false, this, false);
        // License
        bindPreference(screen, CommonPreferenceKeys.LICENSE, true, this, false, this, false);
        bindPreference(screen, CommonPreferenceKeys.VERSION, true, this, false, this, false);
        bindPreference(screen, CommonPreferenceKeys.WELCOME, true, this, false, this, false);

        // Terms and conditions preference
        bindPreference(screen, CommonPreferenceKeys.TERMS_AND_CONDITIONS, true, this, false, this, false);
        // Privacy policy preference
        bindPreference(screen, CommonPreferenceKeys.PRIVACY_POLICY, true, this, false, this, false);

        bindPreference(screen, CommonPreferenceKeys.PERMISSIONS, true, this, false, this, false);

        // System identifier
        Preference systemIdPref = bindPreference(screen, CommonPreferenceKeys.SYSTEMID, true, this, false, this, false);
        // Fills the system ID summary once at creation; that entry is not bound for change events.
        if (systemIdPref != null) {
            // Set value to pref
            this.onPreferenceChange(systemIdPref, null);
        }

        // Import and export of settings
        bindPreference(screen, CommonPreferenceKeys.PREFERENCES_IMPORT, true, this, false, this, false);
        bindPreference(screen, CommonPreferenceKeys.PREFERENCES_EXPORT, true, this, false, this, false);

        // Password preference
        bindPreference(screen, CommonPreferenceKeys.PASSWORD, true, this, false, this, false);

        // Customization of specific applications
        this.customizePreferences(savedInstanceState, screen);
    }

    /**
     * Builds a license status entry in code for a subclass to add at the given order; its key is
     * fixed, and a click shows the status without forcing a check.
     */
    public Preference createLicenseStatusPreference(int order) {
        Preference licenseStatusPreference = new Preference(this);
        licenseStatusPreference.setOrder(order);
        licenseStatusPreference.setTitle(R.string.commons_preferences_license_status_title);
        licenseStatusPreference.setSummary(R.string.commons_preferences_license_status_summary);
        licenseStatusPreference.setKey("PREF_MOAS_LICENSE");
        licenseStatusPreference.setOnPreferenceClickListener((preference) -> {
            showLicenseStatus(false);
            return true;
        });
        return licenseStatusPreference;
    }

    /**
     * Null or whitespace-only values fail with a toast, e.g. "  " is rejected and "a" is accepted;
     * the boolean result suits a change listener's return value.
     */
    public boolean validateNotEmpty(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            Toast.makeText(CommonPreferences.this, getString(R.string.commons_preferences_error_value_empty),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Any value that AppUtils.toIntegerOr turns into 0, with 0 also as the fallback, fails with
     * the empty-value toast; e.g. "0" is rejected and "5" is accepted.
     */
    public boolean validateNonZero(Object value) {
        if (AppUtils.toIntegerOr(value, Integer.valueOf(0)).intValue() == 0) {
            Toast.makeText(CommonPreferences.this, getString(R.string.commons_preferences_error_value_empty),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * progressStarted is the inverse of showForm; request code 1 routes a RESULT_OK back to
     * onLicenseAcquired.
     */
    public void startManualLicense(boolean showForm) {
        Intent intent = new Intent(this, ManualLicense.class);
        intent.putExtra("progressStarted", !showForm);
        startActivityForResult(intent, 1);
    }

    /**
     * Dialog 3 gets the demo text, and dialog 8 gets the failure text with the validator's error
     * message or an empty string. Other ids get the version line, the product name when non-null,
     * a blank line, and a status text formatted with the expiry date.
     */
    public String getLicenseMessage(int dialogId, TApplication app) {
        if (dialogId == 3) // demo license dialog
        {
            return getString(R.string.commons_preferences_license_status_dialog_msg_demo);
        } else if (dialogId == 8) // DIALOG_LICENSE_VALIDATION_FAILED
        {
            String pkg = app.getLicenseValidator().errorMessage;
            return getString(R.string.commons_preferences_license_status_dialog_msg_err, pkg != null ? pkg : "");
        } else {
            int msg;
            int mode = -1;

            ExpiryChecker licInfo = app.getLicenseValidator();
            int aLicenseType = licInfo.state;
            long expiryDate = licInfo.getExpiration();

            ExpiryChecker.ExpiryStatus validity = ExpiryChecker.getLicenseState(expiryDate);
            // With no license yet and billing available, the in-app text is chosen regardless of
            // the license state.
            if (validity == ExpiryChecker.ExpiryStatus.MISSING && app.isIabAvailable()) {
                msg = R.string.commons_preferences_license_status_dialog_msg_inapp;
            } else {
                // States 70, 77 and 79 choose an update text when the expiry is EXPIRED and an ok
                // text otherwise; 66 always gets the billing text and any other state gets the
                // setup text. Example: state 77 with an expired date yields the manual update text
                // showing that date.
                switch (aLicenseType) {
                case 70: // File license
                    mode = (validity == ExpiryChecker.ExpiryStatus.EXPIRED ? 1 : 0);
                    msg = mode != 0 ? R.string.commons_preferences_license_status_dialog_msg_update_file
                            : R.string.commons_preferences_license_status_dialog_msg_ok_file;
                    break;

                case 66: // Billing license
                    msg = R.string.commons_preferences_license_status_dialog_msg_ok_billing;
                    break;

                case 77: // Manual license
                    mode = (validity == ExpiryChecker.ExpiryStatus.EXPIRED ? 1 : 0);
                    msg = mode != 0 ? R.string.commons_preferences_license_status_dialog_msg_update_manual
                            : R.string.commons_preferences_license_status_dialog_msg_ok_manual;
                    break;

                case 79: // Android market license
                    mode = (validity == ExpiryChecker.ExpiryStatus.EXPIRED ? 1 : 0);
                    msg = mode != 0 ? R.string.commons_preferences_license_status_dialog_msg_update_android_market
                            : R.string.commons_preferences_license_status_dialog_msg_ok_android_market;
                    break;

                default:
                    msg = R.string.commons_preferences_license_status_dialog_msg_ok_setup;
                    break;
                }
            } // end if-else inapp billing mode

            // Locale.US keeps the digits ASCII whatever the device language; the date is rendered
            // in the device's default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            StringBuilder sb = new StringBuilder();
            String version = app.getVersionName();
            sb.append(getString(R.string.commons_version_text, version)).append('\n');
            String productName = app.getName();
            if (productName != null) {
                sb.append(productName).append('\n');
            }
            sb.append('\n').append(getString(msg, dateFormat.format(new Date(expiryDate))));
            return sb.toString();
        }
    }

    /**
     * Adds the manual license neutral button only when manual licensing is available; clicking it
     * starts ManualLicense with the form shown.
     */
    public final AlertDialog.Builder addManualLicenseButton(AlertDialog.Builder builder) {
        if (isManualLicenseAvailable()) {
            builder.setNeutralButton(R.string.commons_preferences_license_status_dialog_btn_manual, new ManualLicenseClickListener(true));
        }
        return builder;
    }

    /**
     * Inner class so that onClick can call startManualLicense on the enclosing activity.
     */
    public class ManualLicenseClickListener implements DialogInterface.OnClickListener {

        public boolean showForm;

        public ManualLicenseClickListener(boolean showForm) {
            this.showForm = showForm;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            startManualLicense(this.showForm);
        }
    }

}
