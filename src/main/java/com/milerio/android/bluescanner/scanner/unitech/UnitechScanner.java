/*
 * Receives Unitech scan-service broadcasts on its own, without the start, configuration or
 * pending-request handling of ScanDevice_UnitechPA700. A data broadcast with extras stores its
 * text and rebroadcasts it as DATA_RECEIVED, always credited to ScanDevice2 with an unknown
 * format. A datatype broadcast only stores the symbology. Both fields keep their last values
 * across broadcasts and are logged each time.
 */
package com.milerio.android.bluescanner.scanner.unitech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.config.AppConfig;
import scan.manager.ScanManager;
import scan.manager.ScanResult;
import scan.model.BarcodeFormat;
import scan.model.TextValue;
import app.common.AppUtils;

public class UnitechScanner extends BroadcastReceiver {

	public UnitechScanner() {
		// Starts with an empty string and 0 so the log lines print a value before the first
		// broadcast arrives.
		this.lastData = "";
		this.symbology = 0;
	}

	public String lastData;
	public int symbology;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if (action.equals("unitech.scanservice.data")) {
			Bundle bundle = intent.getExtras();
			// Without extras nothing is rebroadcast and lastData keeps the previous scan, which
			// the log line below then prints.
			if (bundle != null) {
				this.lastData = bundle.getString("text");

				final scan.model.ScanResult barcode = new scan.model.ScanResult(new TextValue(this.lastData), BarcodeFormat.FORMAT_UNKNOWN, null);
				final ScanResult result = ScanResult.create(AppConfig.InputSource.ScanDevice2, ScanManager.ScanSource.HW_UNITECH_PA700, barcode);
				final Intent result_intent = new Intent(AppUtils.getQualifiedEnumName(ScanManager.ScanAction.DATA_RECEIVED));
				result_intent.putExtra(ScanManager.SCAN_DATA_EXTRA, result);
				context.sendBroadcast(result_intent);

			}
			Log.e("UnitechScanner", "ScanData: " + this.lastData);

		} else if (action.equals("unitech.scanservice.datatype")) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				this.symbology = bundle.getInt("text");
			}
			Log.e("UnitechScanner", "ScanDataSymbology: " + this.symbology);
		}
	}
}
