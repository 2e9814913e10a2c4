/*
 * Wraps DialogPreference with its two standard constructors and passes button clicks straight on;
 * PreferenceClickListener declares no methods.
 */
package com.milerio.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class SimpleDialogPreference extends DialogPreference {


	public SimpleDialogPreference( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
	}


	public SimpleDialogPreference( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}
	

	public interface PreferenceClickListener {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Delegates unchanged, so the standard dialog button handling applies.
		super.onClick(dialog,which);
	}

	// Does nothing; the listener is ignored
	public void setOnButtonClickListener(PreferenceClickListener preferenceClickListener) {
	}
}
