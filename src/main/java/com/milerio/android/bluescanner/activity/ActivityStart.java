/*
 * Routes each launch: it builds an AppConfig and opens the welcome wizard when one is still
 * required, or the barcode scanner otherwise. It then finishes itself, so this hidden screen is
 * not left on the back stack.
 */
package com.milerio.android.bluescanner.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.milerio.android.bluescanner.AppConfig;

public class ActivityStart extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	setVisible(false);
    	super.onCreate(savedInstanceState);
    	AppConfig appConfig = new AppConfig(this);
    	if (appConfig.isWizardRequired()) {
    		// activity showing welcome wizard 
    		startActivity(new Intent(this, WizardStartActivity.class));
    	} else {
    		// main activity 
    		startActivity(new Intent(this, BarcodeScannerActivity.class));
    	}
    	finish();
    }
    
}
