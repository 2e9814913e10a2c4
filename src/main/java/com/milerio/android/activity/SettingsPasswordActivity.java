/*
 * Shows a password dialog over a hidden activity, either to unlock settings with the stored
 * password or to set, change or clear it. onCreate reads the mode from the intent, inflates the
 * matching layout, binds its views, restores any typed text and then shows an AlertDialog. Its
 * button clicks go to PasswordDialogListener, which checks or writes the password through
 * PasswordStore and shows inline error texts. On success it sends a broadcast for the event and
 * closes the dialog and the activity. Typed text is kept across recreation under the keys PWD,
 * PWD_NEW and PWD_CONFIRM.
 */
package com.milerio.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.commons.core.PasswordStore;

import app.AppInfo;
import app.common.AppUtils;

import com.milerio.android.bluescanner.full.R;

public class SettingsPasswordActivity extends Activity {

	/**
	 * Extra key under which callers pass a PasswordMode, built by AppUtils.getQualifiedName from
	 * this class and MODE.
	 */
	public  static final String modeExtraKey = AppUtils.getQualifiedName( SettingsPasswordActivity.class, "MODE");
	/**
	 * Every PasswordStore opened in this class uses this encoding, so reads and writes agree on
	 * the stored format.
	 */
	public  static final PasswordStore.Encoding encoding   = PasswordStore.Encoding.BASE64;

	/**
	 * Supplies the dialog title through its name field.
	 */
	public AppInfo resourceHolder      = AppInfo.getInstance();
	public PasswordDialogListener dialogListener = null;
	public EditText pwdEdit;
	public EditText newPwdEdit;
	public EditText confirmPwdEdit;
	/**
	 * Set in onCreate, read by the listener, and set to null once a button has closed the dialog.
	 */
	public AlertDialog dialog = null;
	public TextView emptyPwdText;
	public TextView differentPwdText;
	public TextView invalidPwdText;
	public DialogInterface.OnDismissListener dismissListener = null;

	public enum PasswordEvent {	PASSWORD_CORRECT, PASSWORD_CHANGED, PASSWORD_CLEARED }

	public static PasswordStore.Encoding getEncoding() { return encoding; }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the activity window hidden so that only the dialog is seen.
		this.setVisible( false );

		Bundle extra = getIntent().getExtras();

		// With no extras at all the mode defaults to ENTER_PASSWORD; with extras that lack the
		// key, getSerializable yields null and the check below throws.
		PasswordMode mode = PasswordMode.ENTER_PASSWORD;
		if( extra != null ) {
			mode = (PasswordMode) extra.getSerializable( modeExtraKey );
		}
		if( mode == null ) {
			throw new IllegalArgumentException("Internal Error: Illegal or missing argument for parameter MODE");
		}

		this.dialogListener = new PasswordDialogListener( mode );
		this.dismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		};

		AlertDialog.Builder builder;
		View view;

		switch( mode ) {

			case ENTER_PASSWORD:
				view = getLayoutInflater().inflate( R.layout.commons_dialog_enter_password, null );
				this.bindViews( view );
				// Runs after bindViews so that saved text goes into the newly inflated fields; a
				// null bundle on first launch leaves them as inflated.
				this.restoreState( savedInstanceState );

				builder = new AlertDialog.Builder( this );
				// Buttons get null listeners here; the real handlers are attached in onShow, so a
				// click does not dismiss the dialog automatically.
				builder.setView( view )
					.setTitle( resourceHolder.name )
					.setPositiveButton( R.string.commons_pwdDialog_btUnlockSettings, null )
					.setNegativeButton( android.R.string.cancel, null );

				this.dialog = builder.create();
				// The dialog buttons exist only once the dialog is shown, which is why the click
				// handlers are installed from the show listener.
				this.dialog.setOnShowListener( this.dialogListener );
				this.dialog.setOnDismissListener( this.dismissListener );
				this.dialog.show();
				break;

			case CHANGE_PASSWORD:
				view = getLayoutInflater().inflate( R.layout.commons_dialog_change_password, null );
				this.bindViews( view );
				this.restoreState( savedInstanceState );

				builder = new AlertDialog.Builder( this );
				// Adds a neutral clear button that the enter dialog lacks; onShow checks for it
				// before attaching a handler.
				builder.setView( view )
					.setTitle( resourceHolder.name )
					.setPositiveButton( R.string.commons_pwdDialog_btChangePassword, null )
					.setNeutralButton( R.string.commons_pwdDialog_btClearPassword, null )
					.setNegativeButton( android.R.string.cancel, null );

				this.dialog = builder.create();
				this.dialog.setOnShowListener( this.dialogListener );
				this.dialog.setOnDismissListener( this.dismissListener );
				this.dialog.show();
				break;
		}
	}


	public static TextView getInvalidPwdText( SettingsPasswordActivity activity ) {
		return activity.invalidPwdText;
	}


	@Override
	public void onSaveInstanceState( Bundle bundle ) {
		super.onSaveInstanceState( bundle );
		// A field is saved only if bindViews found it in the inflated layout, because the two
		// layouts may bind different fields.
		if( this.pwdEdit != null ) {
			bundle.putString( "PWD", this.pwdEdit.getText().toString() );
		}
		if( this.newPwdEdit != null ) {
			bundle.putString( "PWD_NEW", this.newPwdEdit.getText().toString() );
		}
		if( this.confirmPwdEdit != null ) {
			bundle.putString( "PWD_CONFIRM", this.confirmPwdEdit.getText().toString() );
		}
	}


	public final void bindViews( View view ) {

		// Each error text starts hidden and is left null if the layout lacks it.
		this.invalidPwdText = (TextView) view.findViewById( R.id.commons_pwdDialog_txtInvalidPwd );
		if( this.invalidPwdText != null ) {
			this.invalidPwdText.setVisibility( View.GONE );
		}

		this.emptyPwdText = (TextView) view.findViewById( R.id.commons_pwdDialog_txtEmptyPwd );
		if( this.emptyPwdText != null ) {
			this.emptyPwdText.setVisibility( View.GONE );
		}

		this.differentPwdText = (TextView) view.findViewById( R.id.commons_pwdDialog_txtDifferentPwd );
		if( this.differentPwdText != null ) {
			this.differentPwdText.setVisibility( View.GONE );
		}

		// Fields absent from the inflated layout stay null, and the null checks in save and
		// restore rely on that.
		this.pwdEdit = (EditText) view.findViewById( R.id.commons_pwdDialog_edPwd );
		this.newPwdEdit = (EditText) view.findViewById( R.id.commons_pwdDialog_edNewPwd );
		this.confirmPwdEdit = (EditText) view.findViewById( R.id.commons_pwdDialog_edConfirmPwd );
	}


	public final void restoreState( Bundle bundle ) {
		if( bundle == null ) return;
		if( this.pwdEdit != null ) {
			this.pwdEdit.setText( bundle.getString( "PWD" ) );
		}
		if( this.newPwdEdit != null ) {
			this.newPwdEdit.setText( bundle.getString( "PWD_NEW" ) );
		}
		if( this.confirmPwdEdit != null ) {
			this.confirmPwdEdit.setText( bundle.getString( "PWD_CONFIRM" ) );
		}
	}


	public final boolean isNullOrEmpty( String s ) {
		return s == null || s.isEmpty();
	}


	/**
	 * Returns false for a null or empty first argument, and plain equality otherwise, so a null
	 * confirmation also gives false. Example: abc and abc give true, abc and abd give false.
	 */
	public final boolean isSamePassword( String old, String confirmed ) {
		if( old == null || old.isEmpty() ) {
			return false;
		} else {
			return old.equals( confirmed );
		}
	}


	/**
	 * Opens a store with the class encoding and delegates the comparison to it.
	 */
	public final boolean checkPassword( String password ) {
		PasswordStore store = PasswordStore.of( this, encoding );
		return store.checkPassword( password );
	}


	public final void broadcastState( PasswordEvent event ) {
		// The action is derived from the event's enum class and constant name, so receivers can
		// tell the three events apart.
		Intent intent = new Intent( AppUtils.getQualifiedName(event.getClass(), event.name()));
		sendBroadcast( intent );
	}


	/**
	 * Handles the dialog's show event and all its button clicks, acting by the mode fixed at
	 * construction.
	 */
	public class PasswordDialogListener implements DialogInterface.OnShowListener, View.OnClickListener {

		public PasswordMode mode;


		public PasswordDialogListener( PasswordMode mode ) {
			this.mode = mode;
		}


		@Override
		public void onShow( DialogInterface dlg ) {
			// Show events from any other dialog are ignored.
			if( dlg == dialog ) {
				dialog.getButton( AlertDialog.BUTTON_POSITIVE ).setOnClickListener( this );
				dialog.getButton( AlertDialog.BUTTON_NEGATIVE ).setOnClickListener( this );
				Button neutralBtn = dialog.getButton( AlertDialog.BUTTON_NEUTRAL );
				if( neutralBtn != null ) {
					neutralBtn.setOnClickListener( this );
				}
			}
		}


		@Override
		public void onClick( View btView ) {

			Button positiveButton = dialog.getButton( AlertDialog.BUTTON_POSITIVE );
			Button negativeButton = dialog.getButton( AlertDialog.BUTTON_NEGATIVE );
			Button neutralButton  = dialog.getButton( AlertDialog.BUTTON_NEUTRAL );

			// Maps the clicked view to the matching DialogInterface constant; 0 means no button
			// matched, and the click falls to the default branches.
			int buttonId = 0;
			if( positiveButton == btView ) {
				buttonId = DialogInterface.BUTTON_POSITIVE;
			} else if( negativeButton == btView ) {
				buttonId = DialogInterface.BUTTON_NEGATIVE;
			} else if( neutralButton == btView ) {
				buttonId = DialogInterface.BUTTON_NEUTRAL;
			}

			boolean close = false;
			switch( mode ) {

				case ENTER_PASSWORD:

					switch( buttonId ) {
						case DialogInterface.BUTTON_NEGATIVE:
							close = true;
							break;
						case DialogInterface.BUTTON_POSITIVE:

							String password = pwdEdit.getText().toString();
							if( !checkPassword( password ) ) {
								// On a wrong password the error text appears and the dialog stays
								// open for another try.
								getInvalidPwdText( SettingsPasswordActivity.this ).setVisibility( View.VISIBLE );
							} else {
								// Receivers are notified before the dialog closes.
								broadcastState( PasswordEvent.PASSWORD_CORRECT );
								getInvalidPwdText( SettingsPasswordActivity.this ).setVisibility( View.GONE );
								close = true;
							}
							break;
						default:
							break;
					}
					break;


				case CHANGE_PASSWORD:

					// Both error texts reset to hidden on every click in this mode, and only the
					// checks below show one again.
					int emptyVisibility = View.GONE;
					int differentVisibility =  View.GONE;

					switch( buttonId ) {

						case DialogInterface.BUTTON_NEGATIVE:
							close = true;
							break;

						case DialogInterface.BUTTON_NEUTRAL:
							// Clearing needs neither the current password nor a confirmation.
							PasswordStore.of( SettingsPasswordActivity.this, getEncoding() ).clearPassword();
							Toast.makeText( SettingsPasswordActivity.this,
								R.string.commons_pwdDialog_toast_protectionSuspended, Toast.LENGTH_LONG ).show();
							broadcastState( PasswordEvent.PASSWORD_CLEARED );
							close = true;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							String password  = newPwdEdit.getText().toString();
							String confirmed = confirmPwdEdit.getText().toString();

							// An empty new password is reported before any comparison, whatever
							// the confirmation holds.
							if( isNullOrEmpty( password ) ) {
								emptyVisibility = View.VISIBLE;
							} else if( isSamePassword( password, confirmed ) ) {
								PasswordStore store = PasswordStore.of( SettingsPasswordActivity.this, getEncoding() );
								store.setPassword( password );
								Toast.makeText( SettingsPasswordActivity.this, R.string.commons_pwdDialog_toast_settingsProtected, Toast.LENGTH_LONG ).show();
								broadcastState( PasswordEvent.PASSWORD_CHANGED );
								close = true;
							} else {
								differentVisibility = View.VISIBLE;
							}
							break;

						default:
							break;
					}

					emptyPwdText.setVisibility( emptyVisibility );
					differentPwdText.setVisibility( differentVisibility );
			}

			// Dismissing the dialog also finishes the activity via the dismiss listener
			if( close ) {
				dialog.dismiss();
				dialog = null;
				finish();
			}
		}

	}

	/**
	 * CHANGE_PASSWORD adds the clear button and checks a new password against its confirmation;
	 * ENTER_PASSWORD checks one entry against the stored password.
	 */
	public enum PasswordMode {
		CHANGE_PASSWORD, ENTER_PASSWORD
	}
}
