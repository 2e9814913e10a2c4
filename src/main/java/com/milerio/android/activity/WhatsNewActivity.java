/*
 * Shows a what's-new page in a WebView with two consent checkboxes and an accept button that is
 * enabled only while both boxes are checked. Each box starts checked and locked when the version
 * stored in the default shared preferences equals the current terms or privacy URL string.
 * Accepting writes both current URLs as the accepted versions and finishes. The two link texts
 * open those URLs in a viewer.
 */
package com.milerio.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import com.milerio.android.bluescanner.full.R;

public class WhatsNewActivity extends AppCompatActivity {

	public Button acceptButton;
	public CheckBox tosCheckBox;
	public CheckBox privacyCheckBox;


	// Implementation of the Activity class
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		this.setContentView( R.layout.commons_activity_whats_new );

		WebView whatsNewView = (WebView) this.findViewById( R.id.wn_webView );
		// 0 is a fully transparent color, so the layout behind shows through the page.
		whatsNewView.setBackgroundColor( 0 );

		String url = getString( R.string.commons_whats_new_file_location );
		whatsNewView.loadUrl( url );

		this.acceptButton = (Button) this.findViewById( R.id.wn_btnOk );
		this.tosCheckBox  = (CheckBox) this.findViewById( R.id.wn_cbTos );
		this.privacyCheckBox  = (CheckBox) this.findViewById( R.id.wn_cbPrivacy );


		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
		// An absent preference reads as the empty string and leaves the box unchecked and
		// editable; a match locks it as already accepted.
		boolean enabled = prefs.getString( "tos_version", "" ).equals( getString( R.string.commons_terms_of_service_url ) );
		this.tosCheckBox.setChecked( enabled );
		this.tosCheckBox.setEnabled( !enabled );

		// The listener is attached after setChecked, so the initial state raises no callback; the
		// refreshState call at the end covers it.
		this.tosCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				refreshState( WhatsNewActivity.this );
			}
		});
		enabled = prefs.getString( "privacy_policy_version", "" ).equals( getString( R.string.commons_privacy_policy_url ) );
		this.privacyCheckBox.setChecked( enabled );
		this.privacyCheckBox.setEnabled( !enabled );
		this.privacyCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				refreshState( WhatsNewActivity.this );
			}
		});

		View link = this.findViewById( R.id.wn_tvTos );
		link.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				// Opens the terms URL through an ACTION_VIEW intent.
				Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( getString( R.string.commons_terms_of_service_url ) ) );
				startActivity( intent );
			}
		});

		link = this.findViewById( R.id.wn_tvPrivacy );
		link.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( getString( R.string.commons_privacy_policy_url ) ) );
				startActivity( intent );
			}
		});

		this.acceptButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				Context context = WhatsNewActivity.this;
				SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences( context ).edit();
				// Stores the URL strings themselves as version markers, the same values that
				// onCreate compares against.
				spe.putString( "tos_version", context.getString( R.string.commons_terms_of_service_url ) );
				spe.putString( "privacy_policy_version", context.getString( R.string.commons_privacy_policy_url ) );
				spe.apply();
				WhatsNewActivity.this.finish();
			}
		});
		// Sets the button for the initial checkbox states, which raised no change callbacks.
		refreshState( this );
	}



	// Local helper methods
	public static void refreshState( WhatsNewActivity activity ) {
		activity.updateAcceptButton();
	}

	public final void updateAcceptButton() {
		// Both boxes must be checked, and a box locked by an earlier acceptance counts as checked.
		boolean enabled = this.tosCheckBox.isChecked() && this.privacyCheckBox.isChecked();
		this.acceptButton.setEnabled( enabled );
	}

}
