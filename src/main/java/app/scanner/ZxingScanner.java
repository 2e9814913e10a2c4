/*
 * Drives a ZXing capture screen and turns its activity result into scan data for the scan manager.
 * configure copies preferences into the fields. startScanner keeps the payload as the listener and
 * either starts the capture activity for a result with request code 49200 or hands off to a proxy
 * activity. handleActivityResult answers that request code by delivering a one-item result,
 * finishing, or reporting an error. The listener must be a ScanFinisher, whose manager receives
 * the results, and clear resets all state, after which startScanner needs a new payload.
 */
package app.scanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import barcode.BarcodeType;

import app.log.LogManager;
import app.log.Logger;
import com.obmeren.barcode.camera.scan.Preferences;
import app.scanner.zxing.settings.ZxingSettings;

import scan.manager.ScanResult;
import scan.manager.ScanFinisher;
import scan.manager.ScanManager;
import scan.model.BarcodeFormat;
import scan.model.ResultExtra;
import scan.model.ScanException;
import scan.model.ScanImage;
import scan.model.ScanPayload;
import scan.model.TextValue;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.scanwrapper.activity.ProxyActivity;
import com.milerio.android.zxing.activity.CaptureActivityV2;

import java.util.ArrayList;

public class ZxingScanner implements ResultExtra {
    public static final Logger LOG = LogManager.getLogger("zxi:Scanner");

    /**
     * Set by startScanner and cast to ScanFinisher when results arrive; while it is null no result
     * can be delivered.
     */
    public ScanPayload listener;
    /**
     * Capture settings filled by configure and sent as intent extras. They are null until
     * configure runs and again after clear.
     */
    public ArrayList<BarcodeType> barcodeFormats;
    public String characterSet;
    public Boolean enableFlash;
    public Integer orientation;

    public void configure(Context context, Object obj) {
        // obj must be a Preferences instance, and syncAll runs before any value is read.
        Preferences preferences = (Preferences) obj;
        preferences.syncAll();
        barcodeFormats = new ArrayList<>();
        for (com.google.zxing.BarcodeFormat format : preferences.getDecodeFormats()) {
            // Each decoder format maps to the BarcodeType with the same name; a name missing from
            // BarcodeType throws IllegalArgumentException.
            barcodeFormats.add(BarcodeType.valueOf(format.name()));
        }
        characterSet = preferences.getCharset();
        enableFlash = preferences.isFlashEnabled();
        // Reads a string preference, falling back to the resource default. The value must parse as
        // an integer, or a NumberFormatException is thrown.
        orientation = Integer.valueOf(preferences.preferences.getStringOrResource(ZxingSettings.orientationKey, R.string.zxing_preferences_orientation_default));
    }

    public String getName() {
        return "zxing";
    }

    /**
     * Also drops the listener, so a later startScanner with a null payload only logs an error.
     */
    @Override
    public void clear() {
        listener = null;
        barcodeFormats = null;
        characterSet = null;
        enableFlash = null;
        orientation = null;
    }

    public void startScanner(Context context, boolean activityContext, ScanPayload scanPayload) {
        LOG.debug("startScanner(activityContext=" + activityContext + ")");
        // A null payload keeps the previous listener, so a relaunch can reuse it.
        if (scanPayload != null) {
            listener = scanPayload;
        }
        if (listener == null) {
            LOG.error("ScanResultEventListener is null, aborting..");
            return;
        }
        // context must be an Activity for the cast below, and the result comes back through
        // handleActivityResult with request code 49200.
        if (activityContext) {
            Intent intent = new Intent(context, CaptureActivityV2.class);
            intent.putParcelableArrayListExtra("com.milerio.android.zxing.BARCODE_FORMATS", barcodeFormats);
            intent.putExtra("com.milerio.android.zxing.CHARACTER_SET", characterSet);
            intent.putExtra("com.milerio.android.zxing.ENABLE_FLASH_AT_START", enableFlash);
            intent.putExtra("com.milerio.android.zxing.ORIENTATION", orientation);
            ((Activity) context).startActivityForResult(intent, 49200);
            return;
        }
        LOG.debug("Loading over ProxyActivity");
        Intent intent = new Intent(context, ProxyActivity.class);
        intent.putExtra("", "zxing");
        // NEW_TASK is required because a non-Activity context cannot start an activity inside an
        // existing task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        // Without a listener, a 49200 result is still claimed and dropped, so no other handler
        // processes it.
        if (listener == null) {
            LOG.warn("No ScanResultEventListener is available", new Throwable(), new Object[0]);
            return requestCode == 49200;
        }

        // For request 49200: RESULT_OK with data delivers a result, RESULT_OK with no intent calls
        // finish, and any other result code reports an error. Other request codes return false.
        if (requestCode == 49200 && resultCode == Activity.RESULT_OK && intent != null) {
            final String stringExtra = intent.getStringExtra("com.milerio.android.zxing.SCAN_RESULT");
            final BarcodeType enumValue = (BarcodeType) intent.getParcelableExtra("com.milerio.android.zxing.SCAN_FORMAT");
            final ScanImage image = (ScanImage) intent.getParcelableExtra("com.milerio.android.zxing.SCAN_IMAGE");
            // Both text and format are required; an OK result missing either delivers nothing but
            // is still reported as handled.
            if (stringExtra != null && enumValue != null) {
                ArrayList<scan.model.ScanResult> barcodes = new ArrayList<scan.model.ScanResult>() {
                    {
                        // The text carries the configured character set, and the image may be
                        // null.
                        add(new scan.model.ScanResult(new TextValue(stringExtra, characterSet), ZxingScanner.this.toFormat(enumValue), image));
                    }
                };

                ScanFinisher finisher = (ScanFinisher) this.listener;
                ScanResult result = ScanResult.create(finisher.inputType, barcodes);

                ScanManager.LOG.warn("SCAN_DATA: %s", result);
                if (result != null) {
                    ScanManager.ScanListener listener = finisher.manager.listener;
                    if (listener != null) {
                        listener.onScanDataReceived(result);
                    } else {
                        ScanManager.LOG.error("ScanResultEventListener.onScanComplete: listener = null", new Object[0]);
                        // With no manager listener, the result is kept in pendingResult instead of
                        // being lost.
                        finisher.manager.pendingResult = result;
                    }
                }
            }
        } else if (requestCode == 49200 && resultCode == Activity.RESULT_OK) {

            ScanFinisher scanFinisher = (ScanFinisher) listener;
            scanFinisher.finish();
        } else if (requestCode == 49200) {
            // Reached for cancels and any other non-OK code. The error goes to the manager's
            // listener if one is set, then the manager's engine, which must be a ZxingScanner, is
            // cleared.
            ScanException noData = new ScanException("Scanner returned no data");
            ScanFinisher scanFinisher = (ScanFinisher) listener;
            ScanManager.ScanListener scanListener = scanFinisher.manager.listener;
            if (scanListener != null) {
                scanListener.onScanError(noData);
            }
            ((ZxingScanner) scanFinisher.manager.engine).clear();
        } else {
            return false;
        }
        return true;
    }

    public final BarcodeFormat toFormat(BarcodeType barcodeType) {
        // Builds the constant name from the type's text. PDF_417 is a special case that becomes
        // FORMAT_PDF417, while a type printing as CODE_128 becomes FORMAT_CODE_128. A name with no
        // matching constant throws IllegalArgumentException.
        return BarcodeFormat.valueOf(barcodeType == BarcodeType.PDF_417 ? "FORMAT_PDF417" : "FORMAT_" + barcodeType.toString());
    }
}
