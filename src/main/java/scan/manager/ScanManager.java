/*
 * Routes a scan request from an activity to a manual input dialog, a Unitech PA700 hardware device
 * or an internal camera engine, and delivers results back through a ScanListener by way of
 * broadcasts. The constructor puts a ZxingScanner into the shared ResultRegistry, picks the engine
 * to use and creates the single hardware device object. startScan registers the receiver on the
 * calling activity, stores the listener, then dispatches on the chosen source. Results arrive as
 * DATA_RECEIVED or CANCELED broadcasts that carry a parcelable under SCAN_DATA_EXTRA. When no
 * listener is set, a data result is kept for takePendingResult.
 */
package scan.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import app.common.AppUtils;
import app.config.AppConfig;
import app.log.LogManager;
import app.log.Logger;
import app.scan.dialog.ManualInputDialog;
import app.scanner.ZxingScanner;
import com.obmeren.barcode.camera.scan.Preferences;
import scan.model.ResultExtra;
import scan.model.ResultRegistry;
import scan.model.ScanException;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.scanner.unitech.ScanDevice_UnitechPA700;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Wrapper for connecting the scan sources.<br>
 */
public class ScanManager {

    // ---------- CONSTANTS ------------
    public static final Logger LOG = LogManager.getLogger("Acme ScanManager");
    /**
     * getInstance returns this field and throws while it is null, so it must be assigned before
     * that call.
     */
    public static ScanManager instance;
    /**
     * Extra key under which a ScanResult travels in a scan broadcast; extractResult requires it.
     */
    public static final String SCAN_DATA_EXTRA = AppUtils.getQualifiedName(ScanManager.class, "EXTRA_SCAN_DATA");

    // ---------- MEMBERS  ------------
    public AppConfig settings = AppConfig.getInstance();
    /**
     * Set once by the constructor, and not null afterwards, because the registry always holds at
     * least the "zxing" entry.
     */
    public ResultExtra
        engine;
    public ScanDevice_UnitechPA700
        unitechDevice;

    /**
     * Its context field records the activity it is currently registered on.
     */
    public ScanBroadcastReceiver
        receiver = new ScanBroadcastReceiver();

    /**
     * Replaced on each startScan; while null, data results go to pendingResult instead.
     */
    public ScanManager.ScanListener
        listener = null;

    /**
     * Holds only the latest data result that arrived without a listener; a newer one overwrites
     * it.
     */
    public ScanResult pendingResult = null;

    public ScanManager(Context context) {
        // The registry is shared through a static field and created lazily on first construction.
        if (ResultRegistry.instance == null ) {
            ResultRegistry.instance = new ResultRegistry();
        }
        ResultRegistry registry = ResultRegistry.instance;

        ZxingScanner scanner = new ZxingScanner();
        context.getApplicationContext();
        // Using the same key replaces any earlier entry, so each construction installs a fresh
        // ZxingScanner.
        registry.entries.put("zxing", scanner);

        // Get current Scanner Engine
        final String currentEngine = context.getString(R.string.scanwrapper_default_scanner);
        // If the string resource names "zxing", this finds the scanner registered just above.
        ResultExtra engine = registry.entries.get(currentEngine);
        if ( engine == null ) {
            // Fallback: takes the first engine in the map's iteration order.
            List<ResultExtra> engines = new ArrayList<>(registry.entries.values());
            if ( engines != null && !engines.isEmpty()) {
                Iterator<ResultExtra> it = engines.iterator();
                if (it.hasNext()) {   // Use the first engine
                    engine = it.next();
                }
            }
        }

        this.engine = engine;

        // The device is process-wide; a second ScanManager throws here, after the registry has
        // already been updated.
        if (ScanDevice_UnitechPA700.instance != null) {
            throw new IllegalStateException("Internal Error: ScanDevice_UnitechPA700 instance created more than once!");
        }
        ScanDevice_UnitechPA700.instance = new ScanDevice_UnitechPA700(context);
        this.unitechDevice = ScanDevice_UnitechPA700.instance;
    }

    /**
     * Only HW_UNITECH_PA700 triggers an action (startScanService); every other source is ignored.
     */
    public void releaseSource(ScanSource scanSource) {
        switch (scanSource) {
            case HW_UNITECH_PA700:
                unitechDevice.startScanService();
                break;
        }
    }

    /**
     * startScan handles MANUAL, HW_UNITECH_PA700 and INTERNAL and throws for the remaining values.
     */
    public enum ScanSource {
		INVALID,
		NONE,
        INTERNAL,
        HW_UNITECH_PA700,
		ZEBRA_DATA_WEDGE,
        MANUAL,
		TEST_DATA
    }


    /**
     * Each value, qualified by getQualifiedEnumName, is an intent action that the receiver filters
     * on and parses back in onReceive.
     */
    public enum ScanAction {
        DATA_RECEIVED,
        CANCELED,
    }

    /**
     * Expose the current instance of this object.
     */
    public static ScanManager getInstance() {
        if (instance == null) {
            throw new NullPointerException("Internal Error: ConnectionManager instance must be created before use!");
        }
        return instance;
    }

    // ================================================================================

    /**
     * Request the scanner to start a new scan operation.
     * <div style="font-weight:bold; color:#770000;">This method is guarantied to be not thread safe.</div>
     * @return true if the internal scanner was started.
     */
    public boolean startScan(Activity activity, AppConfig.InputSource inputType, ScanManager.ScanListener listener)  {
        // Only the INTERNAL branch sets this to true, so manual and hardware starts return false.
        boolean isStartSuccessful = false;

        // set up the data receivers
        setupScanReceiver(activity);
        // Set after the receiver is registered and before the scan starts, so a later broadcast
        // reaches this listener.
        this.listener = listener;
        // start scanner
        ScanSource scanSource = ScanSource.INVALID;
        // Manual input bypasses the configured device mapping.
        if(inputType == AppConfig.InputSource.ManualInput) {
            scanSource = ScanSource.MANUAL;
        } else {
            scanSource = settings.getScanDeviceType(inputType);
        }
        switch (scanSource) {
            case MANUAL : {
                // start fragment
                ManualInputDialog dialog = new ManualInputDialog();
                // commitAllowingStateLoss still adds the dialog after the activity has saved its
                // state, at the cost of losing it on restore.
                activity.getFragmentManager().beginTransaction().add( dialog, "manual_input_dialog" ).commitAllowingStateLoss();
                break;
            }

			case HW_UNITECH_PA700: {
				unitechDevice.startScan(inputType);
				break;
			}

            case INTERNAL : {
                ResultExtra engine = this.engine;
                if(engine != null) {
                    if(engine instanceof ZxingScanner) {
                        Preferences pref = Preferences.getInstance(activity.getApplicationContext());
                        ((ZxingScanner) engine).configure(activity, pref);
                        ((ZxingScanner) engine).startScanner(activity, true, new ScanFinisher(this, inputType));
                    }
                }
                // True is returned whenever INTERNAL is chosen, whether or not the engine is a
                // ZxingScanner that was started.
                isStartSuccessful = true;
                break;
            }

            default: {
                // INVALID, NONE, ZEBRA_DATA_WEDGE and TEST_DATA arrive here after the receiver and
                // listener are already set.
                throw new IllegalArgumentException(String.format("Internal Error: Invalid Scanner Type '%s'.", scanSource));
            }

        }

        return isStartSuccessful;
    }

    // ================================================================================

    private void setupScanReceiver(Activity activity) {

        // Re-registers only when the activity changes, and unregisters from the previous one
        // first; the same activity twice is a no-op.
        if (this.receiver.context != activity) {
            if (this.receiver.context != null) {
                this.receiver.unregister();
            }
            this.receiver.context = activity;
            IntentFilter intentFilter = new IntentFilter();
            // One filter action for each ScanAction value.
            for (ScanManager.ScanAction action : ScanManager.ScanAction.values()) {
                intentFilter.addAction(AppUtils.getQualifiedEnumName(action));
            }
            // From API 33 registered as not exported: the scans come from this app's own scanners.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.receiver.context.registerReceiver(this.receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                this.receiver.context.registerReceiver(this.receiver, intentFilter);
            }
        }
    }

	/**
     * Return (poll) the last pending result if there is one.
	 * @return {@link ScanResult}.
	 */
    public ScanResult takePendingResult()
	{
        // Read and clear, so each pending result is handed out at most once.
        final ScanResult result = this.pendingResult;
        this.pendingResult = null;
		return result;
	}

    // ---------- LISTENER ------------

    public interface ScanListener {
        void onScanDataReceived(ScanResult result);
        void onScanCanceled(ScanResult result);
        void onScanError(ScanException e);
    }

    /**
     * Inner class, so it reads the outer listener and writes pendingResult directly.
     */
    public class ScanBroadcastReceiver extends BroadcastReceiver {

        /**
         * Null when not registered; unregister resets it so setupScanReceiver can register again.
         */
        public Context context;

        @Override
        public void onReceive(Context context, Intent intent) {

            ScanAction action = AppUtils.parseEnumParam(ScanAction.class, intent.getAction());
            Bundle extra = intent.getExtras();

            // Intents without extras are ignored entirely, cancels included.
            if (extra != null) {
                ScanResult result;

                switch (action) {
                    case DATA_RECEIVED: {
                        result = this.extractResult(extra);
                        if (listener != null) {
                            listener.onScanDataReceived(result);
                        } else {
                            LOG.error("ScanBroadcastReceiver.onReceive: listener = null, (action= %s, data=%s), ",
                                    action, result);
                            // Kept for takePendingResult, for example when the listener was
                            // cleared before the scan finished.
                            pendingResult = result;
                        }
                        break;
                    }
                    case CANCELED: {
                        result = this.extractResult(extra);
                        if (listener != null) {
                            listener.onScanCanceled(result);
                        } else {
                            // A cancel with no listener is only logged, not stored.
                            LOG.info("ScanBroadcastReceiver.onReceive: listener = null, (action= %s), ", action);
                        }
                        break;
                    }
                    default: {
                        LOG.info("ScanBroadcastReceiver.onReceive: unhandled action '%s'", action);
                        break;
                    }
                }
            }
        }

        public final ScanResult extractResult(Bundle data) {

            // A missing key throws out of onReceive instead of delivering an empty result.
            if (!data.containsKey(ScanManager.SCAN_DATA_EXTRA)) {
                throw new InvalidParameterException(String.format("Internal Error: missing extra parameter: %s",
                        ScanManager.SCAN_DATA_EXTRA));
            }
            return data.getParcelable(ScanManager.SCAN_DATA_EXTRA);
        }

        public final void unregister() {
            if (this.context != null) {
                try {
                    // Android throws IllegalArgumentException for a receiver that is not
                    // registered; swallowing it makes repeated unregister calls harmless.
                    this.context.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    // ignore exception
                }
                this.context = null;
            }
        }
    }
}
