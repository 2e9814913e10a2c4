/*
 * Runs the camera scanning screen: each decoded barcode has a leading "]C1" and all parentheses
 * removed, is checked as GS1 outside OFFICE scan mode, is saved to the barcode store with the
 * configured header and footer, and is passed to the device connector for sending. The connector
 * is created in onResume with this activity registered as its listener, and it is disposed in
 * onPause. When onBarcodeRecognized fires, finishSave records the sent time, hands off to the
 * add-in response handler or to the recognized state, and plays sound or vibration feedback. Every
 * displayed value lives in the ScannerState held by the base class. Each change to that state is
 * followed by updateViews, which rebuilds texts, colors and visibilities from it.
 */
package com.milerio.android.bluescanner.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.milerio.android.bluescanner.ActivityLifecycleHelper;
import com.milerio.android.bluescanner.AppConfig;
import com.milerio.android.bluescanner.ColorRes;
import com.milerio.android.bluescanner.ConnectionType;
import com.milerio.android.bluescanner.FeedbackOption;
import com.milerio.android.bluescanner.GS1Parser;
import com.milerio.android.bluescanner.IdRes;
import com.milerio.android.bluescanner.IntegerRes;
import com.milerio.android.bluescanner.LayoutRes;
import com.milerio.android.bluescanner.MenuRes;
import com.milerio.android.bluescanner.MessageType;
import com.milerio.android.bluescanner.OrientationRes;
import com.milerio.android.bluescanner.PreferenceRes;
import com.milerio.android.bluescanner.ScanMode;
import com.milerio.android.bluescanner.ScanStatus;
import com.milerio.android.bluescanner.ScannerState;
import com.milerio.android.bluescanner.StringRes;
import com.milerio.android.bluescanner.service.ScanEventListener;
import com.milerio.android.bluescanner.service.WebContentLoader;
import com.milerio.zxing.client.android.ScannerPreferenceBinder;
import com.milerio.zxing.client.android.history.BarcodeEntry;
import com.milerio.zxing.client.android.history.BarcodeStore;

import java.text.ParseException;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fullscreen camera preview showing scan results and status messages.
 * 
 */
public final class BarcodeScannerActivity extends ScannerBaseActivity
        implements View.OnClickListener, ScanCallbacks, ScanEventListener {

    // Layouts
    private LinearLayout headerLayout;
    private LinearLayout bottomLayout;

    // Views
    private WebView webView;
    private TextView messageText, statusText, dataText, hintText;
    private ImageView barcodeImage, dialogButton, primaryToggle, secondaryToggle, orientationButton;
    private Button decodeButton;

    /**
     * Header and footer text from the config, unescaped in onResume and stored around the contents
     * of every entry in recordBarcode.
     */
    private String headerText;
    private String footerText;
    /**
     * Flipped by the orientation button: true locks the screen to its current orientation, false
     * hands orientation back to the sensor.
     */
    private boolean landscapeMode;

    /**
     * Cleaned contents of the latest scan outside OFFICE mode, passed to GS1ResultsActivity by the
     * decode button; it starts empty until such a scan arrives.
     */
    private String lastBarcode = "";

    private ActivityLifecycleHelper m_lifecycleHelper = null;
    private BarcodeStore m_store = null;
    private Vibrator m_vibrator = null;
    /**
     * Created anew in each onResume and disposed in onPause; it stays null until the first resume.
     */
    private DeviceConnector m_deviceConnector = null;
    private GS1Parser gs1Parser;

    public BarcodeScannerActivity() {
        // Passes the layout and the preview, viewfinder and result panel ids to the base class;
        // landscapeMode starts false, so the first tap on the orientation button locks the
        // orientation.
        super(LayoutRes.barcodeScanner, IdRes.previewSurface, IdRes.viewfinder, IdRes.resultPanel);
        landscapeMode = false;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_lifecycleHelper = new ActivityLifecycleHelper(this);
        // Store obtained once per activity instance; recordBarcode adds entries to it and
        // finishSave updates their sent time.
        m_store = AppConfig.getDataProvider().getBarcodeStore();
        gs1Parser = GS1Parser.getInstance(this);
    }

    @Override
    protected final void initPreferences() {
        super.initPreferences();
        // With readAgain false, the XML defaults are applied only if they have not been applied
        // before, so values the user has changed are kept.
        PreferenceManager.setDefaultValues(this, PreferenceRes.preferences, false);
    }

    @Override
    protected final void bindViews() {
        super.bindViews();

        headerLayout = (LinearLayout) findViewById(IdRes.headerLayout);
        bottomLayout = (LinearLayout) findViewById(IdRes.bottomLayout);

        statusText = (TextView) findViewById(IdRes.statusText);
        // Lets long status text scroll inside its view; taps on it are not matched in onClick and
        // go to super.onClick.
        statusText.setMovementMethod(new ScrollingMovementMethod());
        statusText.setOnClickListener(this);

        dataText = (TextView) findViewById(IdRes.dataText);
        dataText.setMovementMethod(new ScrollingMovementMethod());
        dataText.setOnClickListener(this);

        dialogButton = (ImageView) findViewById(IdRes.dialogButton);
        dialogButton.setOnClickListener(this);

        hintText = (TextView) findViewById(IdRes.hintText);

        orientationButton = (ImageView) findViewById(IdRes.orientationButton);
        orientationButton.setOnClickListener(this);

        barcodeImage = (ImageView) findViewById(IdRes.barcodeImage);

        webView = (WebView) findViewById(IdRes.webView);

        decodeButton = (Button) findViewById(IdRes.decodeButton);
        decodeButton.setOnClickListener(this);

        messageText = (TextView) findViewById(IdRes.messageText);

        primaryToggle = (ImageView) findViewById(IdRes.primaryToggle);
        primaryToggle.setOnClickListener(this);

        secondaryToggle = (ImageView) findViewById(IdRes.secondaryToggle);
        secondaryToggle.setOnClickListener(this);

        // Run once here so the header, bottom bar and message sit above the preview before the
        // first updateViews.
        applyElevation();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The helper lives from onCreate to onDestroy.
        m_lifecycleHelper.release();
    }

    @Override
    public final void onPause() {
        logger.debug("begin onPause() BarcodeScannerActivity");
        logger.debug("before super.onPause() in BarcodeScannerActivity");
        super.onPause();
        logger.debug("after super.onPause() in BarcodeScannerActivity");
        if (m_deviceConnector != null) {
            logger.debug("before m_deviceConnector.dispose() in BarcodeScannerActivity");
            // Disposing ends this connector's work; onResume builds a replacement and registers
            // the listener again.
            m_deviceConnector.dispose();
            logger.debug("after m_deviceConnector.dispose() in BarcodeScannerActivity");
        }

        logger.debug("end onPause() BarcodeScannerActivity");
    }

    @Override
    public final void onResume() {
        super.onResume();

        AppConfig currentConfig = getConfig();
        ScannerPreferenceBinder binder = currentConfig.getPreferenceBinder();
        // Clears any response left from earlier, so finishSave does not take a stale response for
        // an add-in reply through binder.hasResponse.
        binder.clearResponse();

        logger.debug("before new BlueBarcodeManager(this, false);");
        m_deviceConnector = new BlueBarcodeManager(this, false);
        logger.debug("after new BlueBarcodeManager(this, false);");
        m_deviceConnector.setOnBarcodeManagerListener(this);
        logger.debug("after setOnBarcodeManagerListener(this);");
        // Clears the bitmap, status text, GS1 flag and scan data of the previous session before
        // the views are built.
        showResult(null, null);
        headerText = unescape(currentConfig.getHeader());
        footerText = unescape(currentConfig.getFooter());
        // The string is the value of Context.VIBRATOR_SERVICE; the result may be null, and
        // finishSave checks for that before vibrating.
        m_vibrator = (Vibrator) getSystemService("vibrator");

        ScannerState scannerState = (ScannerState) getState();
        // Read on every resume, so a change made in the preferences screen takes effect on return.
        scannerState.setDecodeEnabled(currentConfig.isGs1DecodeEnabled());

        updateViews();
    }

    @Override
    protected final void initScannerState(final Bundle savedState) {
        // A first start gets an empty state, and a re-creation restores it from the bundle; the
        // state is set before the base initialisation runs.
        if (savedState == null) {
            setState(new ScannerState());
        } else {
            setState(ScannerState.fromBundle(savedState));
        }
        super.initScannerState(savedState);
    }

    @Override
    protected final void setOrientation(int orientation) {
        super.setOrientation(orientation);
        ScannerState scannerState = (ScannerState) getState();
        int orientationImageId;

        // Portrait and reverse portrait share one icon, landscape and reverse landscape share
        // another, and any other value, such as SCREEN_ORIENTATION_SENSOR, shows the auto icon.
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: {
                orientationImageId = OrientationRes.portrait;
                break;
            }
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE: {
                orientationImageId = OrientationRes.landscape;
                break;
            }
            default: {
                orientationImageId = OrientationRes.auto;
                break;
            }
        }

        scannerState.setOrientationImage(orientationImageId);
        updateViews();
    }

    /**
     * Set by the first back press in STATE_WAIT; while it is true, later back presses in that
     * state go straight to super.consumeBack.
     */
    boolean retryPending = false;

    @Override
    protected final boolean consumeBack() {

        boolean backConsumed = false;
        switch (((ScannerState) getState()).getStatus()) {

            case STATE_WAIT: {
                if (!retryPending) {
                    // Consume the first back key press while waiting
                    retryPending = true;
                    Toast.makeText(this, StringRes.backPressHint, Toast.LENGTH_SHORT).show();

                    Handler handler = new Handler();
                    // RestartScanTask runs after backPressTimeout milliseconds on the thread this
                    // handler was created on.
                    handler.postDelayed(new RestartScanTask(this), getResources().getInteger(IntegerRes.backPressTimeout));
                    backConsumed = true;
                }
                break;
            }
            case STATE_SCANNING: {
                // Clear the current result
                showResult(null, null);
                break;
            }
            default: {
                // No action
            }
        }

        // Returns true only when the press was consumed here; otherwise the base class result is
        // returned.
        return backConsumed ? true : super.consumeBack();
    }

    @Override
    protected final void onStateChanged(ScanStatus state, boolean success) {
        ScannerState scannerState = (ScannerState) getState();
        switch (state) {
            case STATE_WAIT:
                scannerState.setStatusText("");
                break;
            case STATE_SCANNING:
                scannerState.setStatusText("");
                break;
            case STATE_RECOGNIZED:
                // On failure the send-failed text is stored as an ERROR message; on success the
                // current message is left unchanged.
                if (!success) {
                    ForegroundColorSpan cs = new ForegroundColorSpan(
                            android.support.v4.content.a.a_2.b(getResources(), ColorRes.messageError));
                    SpannableStringBuilder message = new SpannableStringBuilder();
                    message.append(getString(StringRes.sendFailed));
                    message.setSpan(cs, 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    scannerState.setMessage(MessageType.ERROR, message.toString());

                }
                break;
        }

        // The base class runs after the status and message fields have been set, so it works with
        // the updated state.
        super.onStateChanged(state, success);
    }

    @Override
    protected final void updateViews() {
        ScannerState scannerState = (ScannerState) getState();

        // Main
        statusText.setText(scannerState.getStatusText());
        orientationButton.setImageResource(((ScannerState) getState()).getOrientationImage());

        // Scan result
        String scanData = scannerState.getScanData();
        // Long data is cut to maxDataLength and marked with "..."; for example, with a limit of
        // 20, a 25-character scan is shown as its first 20 characters plus "...".
        if (scanData != null) {
            com.milerio.android.util.ResourceReader config = new com.milerio.android.util.ResourceReader(this);
            int maxLength = config.getInteger(IntegerRes.maxDataLength);
            if (scanData.length() > maxLength) {
                scanData = scanData.substring(0, maxLength) + "...";
            }

            String s = getString(StringRes.scannedData, scanData);
            dataText.setText(s);
        }

        // Web content
        int cyclicTime = getResources().getInteger(IntegerRes.promotionInterval);
        // The promotional content is reloaded on every updateViews call, with the configured
        // interval and the app and device details taken from the loader.
        WebContentLoader webContentLoader = WebContentLoader.getInstance();
        WebContentLoader.loadContent(webView, getString(StringRes.promotionUrl),
                cyclicTime, this,
                webContentLoader.getAppId(), webContentLoader.getAppVersion(),
                webContentLoader.getLanguage(), webContentLoader.getDeviceId());

        // Barcode thumbnail
        Bitmap image = scannerState.getBitmap();
        // A null bitmap leaves the last image in place, but the visibility step below hides the
        // view.
        if (image != null) {
            barcodeImage.setImageBitmap(image);
        }
        // Message
        if (scannerState.isMessageShown()) {
            String msg = scannerState.getMessage();
            messageText.setText(msg);
            int color;
            switch (scannerState.getMessageType()) {
                case ERROR:
                    color = android.support.v4.content.a.a_2.b(getResources(), ColorRes.messageError);
                    break;
                default:
                    color = android.support.v4.content.a.a_2.b(getResources(), ColorRes.messageInfo);
                    break;
            }

            messageText.setTextColor(color);
            logger.info("MESSAGE: %s", msg);
        }

        ScannerState state = ((ScannerState) getState());
        boolean noMessage = state.getMessage() == null;

        boolean scanning = false;
        boolean hintVisible = false;

        switch (state.getStatus()) {
            case STATE_SCANNING:
                scanning = true;
                hintVisible = true;
                break;
            default:
                break;
        }

        // The message shows only if one exists, its shown flag is set, and no scan is in progress.
        boolean isMessageVisible = !noMessage && state.isMessageShown() && !scanning;
        boolean isDialogButtonVisible = state.isMenuAvailable() && !scanning;
        boolean isBitmapVisible = state.getBitmap() != null;
        boolean isScanVisible = state.getScanData() != null;

        boolean isInfoToggleVisible = false;
        boolean isErrorToggleVisible = false;

        // An ERROR message shows the primary toggle, and an INFO message shows the secondary one;
        // both stay hidden while scanning or when there is no message.
        switch (state.getMessageType()) {
            case INFO:
                isInfoToggleVisible = !scanning && !noMessage;
                break;
            case ERROR:
                isErrorToggleVisible = !scanning && !noMessage;
                break;
        }

        messageText.setVisibility(isMessageVisible ? View.VISIBLE : View.GONE);
        barcodeImage.setVisibility(isBitmapVisible ? View.VISIBLE : View.GONE);
        dataText.setVisibility(isScanVisible ? View.VISIBLE : View.GONE);
        hintText.setVisibility(hintVisible ? View.VISIBLE : View.GONE);
        primaryToggle.setVisibility(isErrorToggleVisible ? View.VISIBLE : View.GONE);
        secondaryToggle.setVisibility(isInfoToggleVisible ? View.VISIBLE : View.GONE);
        decodeButton.setVisibility(state.isDecodeAvailable() ? View.VISIBLE : View.GONE);
        dialogButton.setVisibility(isDialogButtonVisible ? View.VISIBLE : View.GONE);
        // While scanning, the orientation button, header, decode button and bottom bar are hidden
        // so the preview is unobstructed.
        orientationButton.setVisibility(scanning ? View.GONE : View.VISIBLE);
        headerLayout.setVisibility(scanning ? View.GONE : View.VISIBLE);
        decodeButton.setVisibility(state.isDecodeAvailable() && !scanning ? View.VISIBLE : View.GONE);
        bottomLayout.setVisibility(scanning ? View.GONE : View.VISIBLE);

        // The weight sum is 3 when a message toggle is visible and 2 when none is.
        bottomLayout.setWeightSum(!isInfoToggleVisible && !isErrorToggleVisible ? 2.0f : 3.0f);

        // Elevation is applied again after the base class has updated its views.
        super.updateViews();

        applyElevation();
    }

    private void applyElevation() {
        // translationZ exists from API 21 on; the header, bottom bar and message are set to 100
        // over a preview at 0, so they draw above it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getPreviewView().setTranslationZ(0);
            headerLayout.setTranslationZ(100);
            bottomLayout.setTranslationZ(100);
            messageText.setTranslationZ(100);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuRes.barcodeScanner, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Both items open an activity; true is returned for every item, including unmatched ones.
        if (itemId == IdRes.menuHistory) {
            Intent barcodeHistoryActivity = new Intent(this, BarcodeHistoryActivity.class);
            startActivity(barcodeHistoryActivity);
        } else if (itemId == IdRes.menuPreferences) {
            Intent preferencesActivity = new Intent(this, PreferencesActivity.class);
            startActivity(preferencesActivity);
        }
        return true;
    }

    @Override
    protected final Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        // 1000 is the id passed to showDialog by the dialog button. The dialog cannot be cancelled
        // by back, OK goes to the BarcodeMenuDialog, and Cancel only dismisses it.
        if (id == 1000) {
            BarcodeMenuDialog dialogHandler = new BarcodeMenuDialog(this, this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(StringRes.barcodeMenuTitle);
            builder.setView(dialogHandler);
            builder.setPositiveButton(android.R.string.ok, dialogHandler);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setCancelable(false);
            AlertDialog alertDialog = builder.create();
            dialog = alertDialog;
            // The handler receives its dialog only after create(), because the dialog does not
            // exist before then.
            dialogHandler.setDialog(alertDialog);
        } else {
            dialog = super.onCreateDialog(id, args);
        }
        return dialog;
    }

    @Override
    public final void onBarcodeResult(Result scanResult, Bitmap scanMap) {
        // Remove the "]C1" prefix and all brackets
        String contents = scanResult.getText();
        // For example, "]C1(01)12345" becomes "(01)12345" here and then "0112345" once the
        // parentheses are removed.
        if (contents.startsWith("]C1")) {
            contents = contents.substring(3);
        }

        contents = contents.replace("(", "").replace(")", "");

        // In OFFICE scan mode the GS1 check is skipped and lastBarcode keeps its previous value.
        if (getConfig().getScanMode() != ScanMode.OFFICE) {
            try {
                gs1Parser.parse(contents);
                ((ScannerState) getState()).setGs1Valid(true);
            } catch (ParseException e) {
                ((ScannerState) getState()).setGs1Valid(false);
            }
            lastBarcode = contents;
        }

        recordBarcode(getConfig().isKeepGroupSeparator() ? contents : contents.replace("\u001D", ""), scanMap);
        updateViews();
    }

    @Override
    public final void rescanDevice() {
        // Re-registers this activity on the current connector before the base class rescans.
        m_deviceConnector.setOnBarcodeManagerListener(this);
        super.rescanDevice();
    }

    @Override
    public final void onStatusMessage(ManagerStatus status, String message) {
        // READY is shown as an INFO message, and every other status as an ERROR message.
        switch (status) {
            case READY:
                // Show ready status
                showMessage(message, MessageType.INFO);
                break;

            // Scanner errors
            default:
                // Show scanner error message
                showMessage(message, MessageType.ERROR);
                break;

        }
    }

    private void showMessage(String msg, MessageType type) {
        ((ScannerState) getState()).setMessage(type, msg);
        updateViews();
    }

    @Override
    public final void onBarcodeRecognized(BarcodeEntry entryToSend, String statusReport) {
        // The current time is recorded as the sent time.
        finishSave(entryToSend, System.currentTimeMillis());
    }

    @Override
    public final void handleAddinResponse(String httpResult) {
        boolean errorProcessedAsJSON = false;
        ScannerState scannerState = (ScannerState) getState();
        // Show an error dialog if the office add-in reports an error
        if (getConfig().getConnectionType() == ConnectionType.OFFICE_ADDIN) {
            try {
                // The response is expected to be JSON with "type" and "data" keys; invalid JSON or
                // a missing key throws JSONException, which is logged, and the response then falls
                // through to the check below.
                JSONObject json = new JSONObject(httpResult);
                String type = json.getString("type");
                if (type.equals("ERROR")) {

                    AlertDialog.Builder ab = new AlertDialog.Builder(BarcodeScannerActivity.this)
                            .setTitle(getString(StringRes.addinErrorTitle)).setMessage(getString(StringRes.addinErrorMessage, json.getString("data")))
                            .setPositiveButton(android.R.string.ok, new com.milerio.android.bluescanner.activity.ErrorDialogConfirmListener(BarcodeScannerActivity.this))
                            .setNegativeButton(getString(StringRes.addinHelp), new com.milerio.android.bluescanner.activity.OpenLinkListener(BarcodeScannerActivity.this))
                            .setIcon(android.R.drawable.ic_dialog_alert);

                    ab.show();

                    errorProcessedAsJSON = true;
                }
            } catch (JSONException e1) {
                logger.error("Internal Error while parsing JSON script", e1, new Object[0]);
            }
        }
        // Show the add-in response only if the status text is visible
        if (!errorProcessedAsJSON && scannerState.getStatus() == ScanStatus.STATE_RECOGNIZED) {
            if (statusText.getVisibility() == View.VISIBLE) {
                scannerState.setResponseText(httpResult);
                updateViews();
            } else {
                Log.w("DEVTAG", "====> hidden");
            }
        }
    }

    // Action listeners
    @Override
    public final void onClick(View view) {
        if (view == dialogButton) {
            showDialog(1000);
        } else if (view == orientationButton) {
            landscapeMode = !landscapeMode;
            // With landscapeMode set, the orientation is locked to the current one; otherwise the
            // sensor decides, which is saved below as "AUTO".
            int orientation = landscapeMode ? getCurrentOrientation() : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            setOrientation(orientation);

            AppConfig appConfig = getConfig();
            String configValue;

            // Translates the orientation constant into the name stored in the config; any
            // unmatched value, such as the sensor, maps to "AUTO".
            switch (orientation) {
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: {
                    configValue = "PORTRAIT";
                    break;
                }
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: {
                    configValue = "LANDSCAPE";
                    break;
                }
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: {
                    configValue = "REVERSE_PORTRAIT";
                    break;
                }
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE: {
                    configValue = "REVERSE_LANDSCAPE";
                    break;
                }
                default: {
                    configValue = "AUTO";
                    break;
                }
            }

            appConfig.setOrientation(configValue);

        } else if (view == decodeButton) {
            try {
                Intent i = new Intent(this, com.milerio.android.bluescanner.activity.GS1ResultsActivity.class);
                // The intent carries lastBarcode under "stringToDecode"; if no activity handles
                // it, the exception is only printed.
                i.putExtra("stringToDecode", lastBarcode);
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else if (view == webView && ((ScannerState) getState()).getStatus() != ScanStatus.STATE_SCANNING) {
            restartScan(0L);
        } else if (view == primaryToggle || view == secondaryToggle) {
            // Toggle info message
            ScannerState scannerState = (ScannerState) getState();
            // Both toggles flip the same shown flag, so either one hides or shows the message.
            scannerState.setMessageShown(!scannerState.isMessageShown());
            updateViews();
        } else {
            super.onClick(view);
        }
    }

    /**
     * Stores the scanned contents, shows them and sends the stored entry.
     * 
     * @param contents
     *            The decoded contents.
     * @param barcode
     *            Image of the barcode, or null.
     */
    private void recordBarcode(String contents, Bitmap barcode) {
        // The entry stays null if addEntry throws; any Throwable is caught and reported with a
        // toast and a log line.
        BarcodeEntry entry = null;
        try {
            entry = m_store.addEntry(headerText, contents, footerText, System.currentTimeMillis(), null, null);
        } catch (Throwable t) {
            Toast.makeText(this, StringRes.saveError, Toast.LENGTH_SHORT).show();
            logger.error("Error while saving bar code", t, new Object[0]);
        }
        showResult(contents, barcode);
        // A failed save skips sending, and finishSave(null, 0) reports failure unless the
        // connection is LOCAL.
        if (entry == null)
            finishSave(null, 0);
        else
            m_deviceConnector.send(entry);
    }

    private void showResult(String contents, Bitmap barcode) {
        ScannerState scannerState = (ScannerState) getState();
        // Scan data is always replaced; a null barcode also clears the status text and the GS1
        // flag.
        scannerState.setBitmap(barcode);
        if (barcode == null) {
            scannerState.setStatusText("");
            scannerState.setGs1Valid(false);
        }
        scannerState.setScanData(contents);
        updateViews();
    }

    /**
     * Completes saving operation.
     * 
     * @param entryToSend
     *            the saved entry, or null if saving failed
     * @param timeSent
     *            time in milliseconds when the entry was sent.
     */
    private void finishSave(BarcodeEntry entryToSend, long timeSent) {
        AppConfig currentConfig = getConfig();
        ScannerPreferenceBinder binder = currentConfig.getPreferenceBinder();
        // Success means the entry was saved and sent, or the connection is LOCAL. For example, a
        // failed save on a LOCAL connection still counts as success.
        boolean success = entryToSend != null || currentConfig.getConnectionType() == ConnectionType.LOCAL;
        // A pending binder response sends the result to handleAddinResponse instead of
        // onStateChanged.
        boolean useAddin = binder.hasResponse();

        if (entryToSend != null) {
            try {
                // A failure to record the sent time is shown and logged but does not change
                // success.
                m_store.setSentTime(entryToSend.getId(), timeSent);
            } catch (Throwable t) {
                Toast.makeText(this, StringRes.saveError, Toast.LENGTH_LONG).show();
                logger.error("Error while updating sent timestamp", t, new Object[0]);
            }
        }

        if (useAddin) {
            // Call for handling the response
            handleAddinResponse(binder.getResponse());
        } else {
            onStateChanged(ScanStatus.STATE_RECOGNIZED, success);
        }

        // Sound and vibration feedback
        Set<String> feedbackOptions = success ? currentConfig.getSuccessFeedback() : currentConfig.getErrorFeedback();
        // Success plays a short tone (100 ms) at volume 70. Failure plays a longer tone (500 ms)
        // at full volume, both on the alarm stream; each generator is released once its tone has
        // played.
        if (feedbackOptions.contains(FeedbackOption.SOUND.name())) {
            if (success) {
                ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_ALARM, 70);
                generator.startTone(93, 100);
                new Handler(Looper.getMainLooper()).postDelayed(generator::release, 100);
            } else {
                ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                generator.startTone(38, 500);
                new Handler(Looper.getMainLooper()).postDelayed(generator::release, 500);
            }
        }

        if (feedbackOptions.contains(FeedbackOption.VIBRATE.name()) && m_vibrator != null) {
            // Vibrates for 200 ms when vibration is selected and a vibrator service was obtained.
            m_vibrator.vibrate(200);
        }
    }

    /**
     * Unescapes the specified string, replaces backslash sequences with the
     * corresponding unicode value.<br>
     * <br>
     * Four escaped sequences are recognized: <li>\n <li>\\ <li>\r <li>\t
     * 
     * @param text
     *            String to unescape
     * @return Unescaped string
     */
    private static String unescape(String text) {
        // Scans one character at a time while tracking whether the previous one was an unpaired
        // backslash; for example, "a\nb" written with a literal backslash becomes "a", a newline
        // and "b".
        StringBuilder answer = new StringBuilder();

        boolean escaped = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            if (escaped) {
                switch (c) {
                    case 'n':
                        c = '\n';
                        break;
                    case 'r':
                        c = '\r';
                        break;
                    case 't':
                        c = '\t';
                        break;
                    // A doubled backslash yields a single backslash.
                    case '\\':
                        // Don't modify, already correct, add unescaped char
                        break;
                    default:
                        // Unknown escapes are kept as written, so "\q" stays "\q".
                        answer.append(text.substring(i - 1, i + 1));
                        escaped = false;
                        continue;
                }
            } else {
                if (c == '\\') {
                    escaped = true;
                    continue;
                }
            }

            answer.append(c);
            escaped = false;
        }

        // A trailing lone backslash is never appended, so "ab\" returns "ab".
        return answer.toString();
    }
}
