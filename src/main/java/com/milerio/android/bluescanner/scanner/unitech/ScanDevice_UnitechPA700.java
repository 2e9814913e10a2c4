/*
 * Drives a Unitech scan service, which is a separate app, by broadcasts and turns its results into
 * the app's DATA_RECEIVED broadcast. startScanService registers this receiver, starts the service
 * and configures it one second later; stopScanService closes and unregisters it, with the scanning
 * flag guarding both. startScan presses the software scan key and records a pending request whose
 * input source is credited to the next result if it arrives within the configured duration,
 * otherwise to the hardware button. A count-down timer releases the key when the duration ends,
 * and stopScan releases it at once only when no duration is set.
 */
package com.milerio.android.bluescanner.scanner.unitech;

import java.util.Collections;
import java.util.List;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;

import app.config.AppConfig;
import scan.manager.ScanManager;
import scan.manager.ScanResult;
import scan.model.BarcodeFormat;
import scan.model.TextValue;
import app.common.AppUtils;
import app.log.Logger;
import app.log.LogManager;

import com.milerio.android.TApplication;

public class ScanDevice_UnitechPA700 extends BroadcastReceiver {

	/**
	 * Throws instead of returning null, so an instance field that was never assigned shows up at
	 * the first use.
	 */
	public static ScanDevice_UnitechPA700 getInstance() {
		final ScanDevice_UnitechPA700 result = instance;
		if (result != null) {
			return result;
		} else {
			throw new NullPointerException("Internal Error: ScanDevice_UnitechPA700 instance must be created before use!");
		}
	}
	
	public static void sendScanKeyFor(ScanDevice_UnitechPA700 scanner, boolean invoked) {
		scanner.sendScanKey(invoked);
	}

	public static Logger LOG = LogManager.getLogger("ACME ScanDevice_UnitechPA700");

	public static ScanDevice_UnitechPA700 instance;


	/**
	 * One outstanding software scan; startTime and timeout decide in onReceive whether a result
	 * still belongs to it.
	 */
	public class ScanRequest {
		public AppConfig.InputSource source;
		public long timeout;
		public long startTime;

		public ScanRequest(final AppConfig.InputSource source, final long timeoutMillis) {
			this.source = source;
			startTime = System.currentTimeMillis();
			timeout = timeoutMillis;
		}
	}

	public Context context;
	public AppConfig settings;
	public boolean scanning;
	/**
	 * Set by startScan and cleared when data arrives or the key is released; null means results
	 * are credited to the hardware button.
	 */
	public ScanRequest pendingScan;
	/**
	 * At most one timer is kept; startScan cancels the previous one before starting another.
	 */
	private CountDownTimer scanTimer;

	/**
	 * Looks the service package up by name; NameNotFoundException means not installed, and a null
	 * context also yields false.
	 */
	public boolean isAppInstalled() {
        boolean isInstalled = false;
        if(context != null) {
            PackageManager packageManager = context.getPackageManager();
            try {
                packageManager.getPackageInfo("com.unitech.scanservice", PackageManager.GET_ACTIVITIES);
                isInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
                // EMPTY...
            }
        } else {
            TApplication.logMessage("isAppInstalled: given context is null!");
        }
        return isInstalled;
    }

	public ScanDevice_UnitechPA700(final Context context) {
		this.context = context.getApplicationContext();
		this.settings = AppConfig.getInstance();
		this.scanning = false;
	}

	public void startScanService() {
			// When the package is missing nothing is registered and scanning stays false, so
			// startScan, sendScanKey and stopScanService then do nothing.
			if(isAppInstalled()) {
				LOG.error("-- Scan service started: UNITECH PA700");
				IntentFilter intentfilter = new IntentFilter();
				intentfilter.addAction("unitech.scanservice.data");
				intentfilter.addAction("unitech.scanservice.datatype");
				// The scan service is another app, so from Android 13 the receiver is registered as
				// exported.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					context.registerReceiver(this, intentfilter, Context.RECEIVER_EXPORTED);
				} else {
					context.registerReceiver(this, intentfilter);
				}
				Intent intent2 = new Intent("unitech.scanservice.start");
				intent2.putExtra("close", true);
				context.sendBroadcast(intent2);
				scanning = true;

				// configure the scan service after a short delay
				Handler handler = new Handler();
				// Configuration is sent 1000 ms after the start broadcast; configureScanService is
				// static, so this instance is passed in.
				handler.postDelayed(new Runnable() {
					public void run() {
						configureScanService(ScanDevice_UnitechPA700.this);
					}
				}, 1000);
			}
	}

	public void stopScanService(){
		// Guarded by scanning so the receiver is only unregistered after a matching registration;
		// unregistering a receiver that is not registered throws.
		if(scanning) {
			Intent intent = new Intent("unitech.scanservice.close");
			intent.putExtra("close", true);
			context.sendBroadcast(intent);

			context.unregisterReceiver(this);

			scanning = false;
			LOG.error("-- Scan service stopped: UNITECH PA700");
		}
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String intentAction = intent.getAction();

		if (intentAction != null) {
			switch (intentAction) {
				case "unitech.scanservice.data":
					final String data = intent.getStringExtra("text");
					final long now = System.currentTimeMillis();
					final ScanRequest request = this.pendingScan;
					// Example: with a 5000 ms timeout, a result 3000 ms after startTime gives 3000
					// - 5000 = -2000 <= 0, so the request's source is used; at 6000 ms it gives
					// 1000 > 0 and HardwareButton is used. No pending request or a zero timeout
					// always gives HardwareButton.
					final AppConfig.InputSource source = (request == null) ? AppConfig.InputSource.HardwareButton : ((request.timeout > 0) && ((now - request.startTime - request.timeout) <= 0)) ? request.source : AppConfig.InputSource.HardwareButton;

					// The text is wrapped with an unknown format; the symbology comes in its own
					// datatype broadcast and is only logged.
					final scan.model.ScanResult barcode = new scan.model.ScanResult(new TextValue(data), BarcodeFormat.FORMAT_UNKNOWN, null);
					final ScanResult result = ScanResult.create(source, ScanManager.ScanSource.HW_UNITECH_PA700, barcode);
					final Intent result_intent = new Intent(AppUtils.getQualifiedEnumName(ScanManager.ScanAction.DATA_RECEIVED));
					result_intent.putExtra(ScanManager.SCAN_DATA_EXTRA, result);
					this.context.sendBroadcast(result_intent);
					// Any result consumes the pending request, so a second result in the same
					// window is credited to HardwareButton.
					this.pendingScan = null;
					break;

				case "unitech.scanservice.datatype":
					LOG.error("Symbology: %d", intent.getIntExtra("text", 0));
					break;
			}
		}
	}

	 public void startScan(final AppConfig.InputSource source) {
            if (this.scanning) {
                broadcastBooleanExtra("unitech.scanservice.software_scankey", "scan", true);

			// The setting is in seconds; 3 becomes 3000 ms, used both as the timer length and as
			// the request's timeout.
			final int timeout = settings.getUnitechScanDuration() * 1000;
			if (scanTimer != null) {
				scanTimer.cancel();
				scanTimer = null;
			}
			if(timeout > 0) {
				// The interval equals the length, so there is no tick before onFinish, which
				// releases the key with invoked set to true.
				final CountDownTimer timer = new CountDownTimer(timeout, timeout) {
					@Override
					public void onTick(long millisUntilFinished) {
						// EMPTY
					}

					@Override
					public void onFinish() {
						sendScanKeyFor(ScanDevice_UnitechPA700.this, true);
					}
				};
				timer.start();
				scanTimer = timer;
			}
            // Created even when timeout is 0, in which case onReceive credits its result to
            // HardwareButton.
            this.pendingScan = new ScanRequest(source, timeout);
        }
    }

	public final void sendScanKey(boolean invoked) {
		if (this.scanning) {
			// Releases on the timer's call, or on stopScan only when no duration is set; with a
			// duration, stopScan leaves the key pressed until the timer fires.
			if (invoked || (this.settings.getUnitechScanDuration() <= 0)) {
				broadcastBooleanExtra("unitech.scanservice.software_scankey", "scan", false);
				this.pendingScan = null;
			}
		}
	}

	public void stopScan() {
		this.sendScanKey(false);
	}

    public final void broadcastStringExtra(final String action, final String key, final String value) {
        final Intent intent = new Intent(action);
        intent.putExtra(key, value);

		this.context.sendBroadcast(intent);
    }

    public final void broadcastBooleanExtra(final String action, final String key, final boolean value) {
        final Intent intent = new Intent(action);
        intent.putExtra(key, value);
        this.context.sendBroadcast(intent);
    }

    /**
     * Checks running processes whose name contains the service package; only importance 130 or 230
     * sets true, while other values or a null process list leave false.
     */
    public boolean isScanServiceRunning() {

        boolean isRunning = false;
        ActivityManager manager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);

        if(manager != null){

            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            for(ActivityManager.RunningAppProcessInfo processInfo : processes != null ? processes : Collections.<ActivityManager.RunningAppProcessInfo>emptyList()){

                if(processInfo.processName.contains("com.unitech.scanservice")){
                    switch(processInfo.importance){
                        case 130:
                        case 230:
                            isRunning = true;
                            LOG.warn("ScanService IS running:" + "processName=" + processInfo.processName);
                            LOG.warn("Importance: " + processInfo.importance);
                            break;
                    }
                }
            }
        }
        return isRunning;
    }

    /**
     * Sends scan2key false and enable true, empties preamble, postamble and terminator, turns
     * vibration and sound off, then passes the duration in seconds as keepscan.
     */
    public static void configureScanService(final ScanDevice_UnitechPA700 scanner) {
        scanner.broadcastBooleanExtra("unitech.scanservice.scan2key_setting", "scan2key", false);
        scanner.broadcastBooleanExtra("unitech.scanservice.init", "enable", true);
        scanner.broadcastStringExtra("unitech.scanservice.preamble", "preamble", "");
        scanner.broadcastStringExtra("unitech.scanservice.postamble", "postamble", "");
        scanner.broadcastStringExtra("unitech.scanservice.terminator", "terminator", "");
        scanner.broadcastBooleanExtra("unitech.scanservice.vibration", "vibration", false);
        scanner.broadcastBooleanExtra("unitech.scanservice.sound", "sound", false);
		final int timeout = scanner.settings.getUnitechScanDuration();
		final Intent intent = new Intent("unitech.scanservice.keepscan");
        intent.putExtra("keepscan", timeout);
        scanner.context.sendBroadcast(intent);
    }
}
