/*
 * Turns DataWedge result intents into the app's DATA_RECEIVED broadcast. Any intent carrying the
 * data string extra is forwarded with HardwareButton as input source and an unknown format,
 * whatever its action; intents without that extra send nothing.
 */
package com.milerio.android.bluescanner.scanner.zebra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.config.AppConfig;
import scan.manager.ScanManager;
import scan.manager.ScanResult;
import scan.model.BarcodeFormat;
import scan.model.TextValue;
import app.common.AppUtils;
import app.log.Logger;
import app.log.LogManager;

public class ZebraScanner_DataWedge extends BroadcastReceiver {

	public static Logger LOG = LogManager.getLogger("ACME ZebraScanner_DataWedge");

	public String lastData;
	public Context context;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent.hasExtra("com.symbol.datawedge.label_type")) {
			intent.getStringExtra("com.symbol.datawedge.label_type");
		}
		if (intent.hasExtra("com.symbol.datawedge.data_string")) {
			// Overwritten by each result, so it only holds the latest scan.
			this.lastData = intent.getStringExtra("com.symbol.datawedge.data_string");
			LOG.warn("ResultData: " + this.lastData);

			final scan.model.ScanResult barcode = new scan.model.ScanResult(new TextValue(this.lastData), BarcodeFormat.FORMAT_UNKNOWN, null);
			final ScanResult result = ScanResult.create(AppConfig.InputSource.HardwareButton, ScanManager.ScanSource.ZEBRA_DATA_WEDGE, barcode);
			final Intent result_intent = new Intent(AppUtils.getQualifiedEnumName(ScanManager.ScanAction.DATA_RECEIVED));
			result_intent.putExtra(ScanManager.SCAN_DATA_EXTRA, result);

			// Sent with the context passed to onReceive, not the context field.
			context.sendBroadcast(result_intent);
		}
	}
}
