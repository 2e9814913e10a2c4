/*
 * Activity that shows the current data source and drives connect, disconnect and suspend through a
 * DeviceConnectionManager. It keeps a log list of device events. It registers as the event
 * listener only between onResume and onPause, and the DeviceEventListener callbacks update the
 * views. onStateChanged records the latest ConnectionState, which the connect and suspend buttons
 * consult. Log entries are carried across recreation in the saved-instance bundle, and the
 * connection is released in onDestroy.
 */
package com.milerio.android.getblue.device.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.milerio.android.TApplication;
import com.milerio.android.getblue.device.ConnectionState;
import com.milerio.android.getblue.device.DeviceConnectionManager;
import com.milerio.android.getblue.device.DeviceEventListener;
import com.milerio.android.getblue.device.GetBlueDeviceApplication;
import com.milerio.android.res.IdResources;
import com.milerio.android.res.LayoutResources;
import com.milerio.android.res.StringResources;
import com.milerio.commons.logger.Logger;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.getblue.android.datasource.BluetoothDatasource;
import com.milerio.getblue.android.datasource.NetworkDatasource;
import com.milerio.getblue.android.service.Datasource;

public class GetBlueDeviceManager extends Activity implements View.OnClickListener, DeviceEventListener {

	private static Logger LOG = LoggerFactory.getLogger("BluetoothDeviceManager");

	private Button searchButton;
	private Button connectButton;
	private Button suspendButton;
	private TextView deviceNameView;
	private TextView detailView;
	private DeviceLogAdapter logAdapter;
	/**
	 * Created in onCreate, then released and nulled in onDestroy.
	 */
	DeviceConnectionManager connection;
	/**
	 * Holds the last state passed to onStateChanged. It is null until the first call, and both
	 * onClick and manageSuspend handle that null case.
	 */
	private ConnectionState state;

	/**
	 * Creates activity
	 * @param savedInstanceState saved information
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutResources.deviceManager);

		// The adapter exists before restoreLogs runs, because restoreLogs fills it.
		logAdapter = new DeviceLogAdapter(this, this);
		((ListView) super.findViewById(IdResources.logList)).setAdapter(logAdapter);

		deviceNameView = (TextView) super.findViewById(IdResources.deviceName);
		detailView= (TextView) super.findViewById(IdResources.deviceDetail);

		this.searchButton = (Button) super.findViewById(IdResources.searchButton);
		this.searchButton.setOnClickListener(this);
		
		this.connectButton = (Button) super.findViewById(IdResources.connectButton);
		this.connectButton.setOnClickListener(this);
		
		this.suspendButton = (Button) super.findViewById(IdResources.suspendButton);
		this.suspendButton.setOnClickListener(this);

		// One connection manager per activity instance. The cast requires the application to
		// extend GetBlueDeviceApplication.
		connection = new DeviceConnectionManager((GetBlueDeviceApplication) super.getApplication());
		
		// This restore and the one in onRestoreInstanceState cannot duplicate entries, because
		// restoreLogs only fills an empty adapter.
		restoreLogs(savedInstanceState);
	}
	
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Show the tip dialog if requested by the launching intent
    	if (getIntent().getBooleanExtra("tip", false)) {
    		showDialog(101);
    	}
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with removeListener in onPause, so this activity is registered only while it is
		// resumed.
		connection.addListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		connection.removeListener(this);
	}
	
	@Override
    public void onSaveInstanceState(Bundle state) {
    	super.onSaveInstanceState(state);
    	// The adapter entries are stored under "logs", which is the key restoreLogs reads back.
    	state.putParcelableArray("logs", logAdapter.getEntries());   	  	
    }
    
 	@Override
    public void onRestoreInstanceState(Bundle state) {
    	super.onRestoreInstanceState(state);
    	restoreLogs(state); 	  	
    }
    
    private void restoreLogs(Bundle state) {
    	
		try {
	    	// Only a non-null bundle and an empty adapter trigger a fill, so calls from both
	    	// onCreate and onRestoreInstanceState load the entries at most once.
	    	if (state != null && logAdapter.getCount() == 0) {
    	  		logAdapter.setEntries(state.getParcelableArray("logs"));    	  		
	    	} 	
		} catch (Throwable e) {
			Log.e("XXX", "Error in reading bundle", e);
		}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    
    	// All three items share group 2. Their ids, 4000 to 4002, are matched in
    	// onMenuItemSelected.
    	menu.add(2, 4000, 0, StringResources.menuClear).setIcon(android.R.drawable.ic_menu_delete);
    	menu.add(2, 4001, 0, StringResources.menuManage).setIcon(android.R.drawable.ic_menu_manage);
    	menu.add(2, 4002, 0, StringResources.menuPreferences).setIcon(android.R.drawable.ic_menu_preferences);
    	return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	// Known items return true, and anything else returns the superclass result.
    	boolean close = true;
  	
    	switch (item.getItemId()) {
		case 4000:
    		this.logAdapter.clear();
    		break;
    	case 4001:
			// Manage acts only after confirmation in dialog 102, whose positive button hands off
			// to ManageDialogListener.
			showDialog(102);
    		break;
    	case 4002:
		startActivity(new Intent(this, GetBlueDevicePreference.class));
    		break;
    	default:
    		close = super.onMenuItemSelected(featureId, item);
    	}
    	return close;
    }


	/** Called when the activity is finished. */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The null check lets a second call pass without releasing twice. Nulling drops the
		// released manager.
		if (this.connection != null) {
			this.connection.release();
			this.connection = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes refresh the connection whatever the result code, so a cancelled pick
		// still reloads. Code 100 is the device list started by the search button.
		switch (requestCode) {
		case 100:
		case 101:
			connection.refresh();
			break;
		}
	}
	
    @Override
   protected Dialog onCreateDialog(int id) {
   	Dialog dialog = null;
   	TApplication app = (TApplication) super.getApplication();
   	switch(id) {
		case 101: 
			// Dialog 101 is the tip shown from onStart when the intent carries "tip". Its neutral
			// button hands control to TipDialogListener.
			dialog = new AlertDialog.Builder(this).setTitle(StringResources.tipDialogTitle).setIcon(android.R.drawable.ic_dialog_alert).setMessage(StringResources.tipDialogMessage).setCancelable(true).setPositiveButton(android.R.string.ok, null).setNeutralButton(StringResources.tipDialogButton, new TipDialogListener(this)).create();
			break;
		case 102:
			// Dialogs 102 and 103 are confirmations. Only their positive buttons act, through the
			// manage or suspend listener, and the other button just dismisses.
			dialog = new AlertDialog.Builder(this).setTitle(app.getAppTitle()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(StringResources.manageConfirmMessage).setCancelable(true).setPositiveButton(android.R.string.ok, new ManageDialogListener(this)).setNegativeButton(android.R.string.cancel, null).create();
			break;
		case 103:
			dialog = new AlertDialog.Builder(this).setTitle(app.getAppTitle()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(StringResources.suspendConfirmMessage).setCancelable(true).setPositiveButton(android.R.string.yes, new SuspendDialogListener(this)).setNegativeButton(android.R.string.no, null).create();
			break;
	}
  		if (dialog == null) {
  			dialog = super.onCreateDialog(id);
  		}
  		
		return dialog;
   }
   
    /**
     * This override has no body, so each dialog is shown exactly as onCreateDialog built it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    }

	@Override
	public final void onStateChanged(Datasource source, ConnectionState newState, String text) {
		LOG.info("onStateChanged " + newState +  ": " + text);

		// Change UI
		if (source == null) {
   		 	deviceNameView.setText("");
   		 	detailView.setText("");
		 } else {
			 deviceNameView.setText(source.getName());
			 if (source instanceof BluetoothDatasource) {
				 BluetoothDatasource ads2src = (BluetoothDatasource)source;
				 detailView.setText(ads2src.getAddress());				 
			 } else  if (source instanceof NetworkDatasource) {
				 NetworkDatasource ads2Src = (NetworkDatasource)source;
				 detailView.setText(ads2Src.getHost() + ":" + ads2Src.getPort());
			 } else {
				 detailView.setText("?");
			 }

		 }
		
		 // Each state sets the button labels and enablement. While the log is still empty, the
		 // matching listener callback is called directly, so the list gets a first line for the
		 // current state. For example, CONNECTING with an empty log calls onConnectFailed with -1,
		 // which is logged with "?" as the status.
		 switch (newState) {
			case CONNECTING:
				connectButton.setEnabled(false);
				if (logAdapter.isEmpty()) {
					onConnectFailed(source.getId(), -1);
				}
				break;
			case CONNECTED:
				connectButton.setText(StringResources.buttonDisconnect);
				connectButton.setEnabled(true);
				suspendButton.setText(StringResources.buttonSuspend);
				suspendButton.setEnabled(true);
				
				if (logAdapter.isEmpty()) {
					onStatus(source.getId(), 0, null);
				}
				break;
			case DISCONNECTED:
				connectButton.setText(StringResources.buttonConnect);
				connectButton.setEnabled(true);
				suspendButton.setText(StringResources.buttonSuspend);
				suspendButton.setEnabled(true);
				if (logAdapter.isEmpty()) {
					onDisconnect(source.getId(), 0, null);
				}
				break;
			// SUSPENDED always appends a suspended line, even when the log already has entries.
			case SUSPENDED:
				connectButton.setText(StringResources.buttonConnect);
				connectButton.setEnabled(false);
				suspendButton.setText(StringResources.buttonResume);
				suspendButton.setEnabled(true);
				logAdapter.addInfoResource(StringResources.suspended);
				break;
			// Any other state disables both buttons.
			default:
				connectButton.setEnabled(false);
				suspendButton.setEnabled(false);
		 }
		
		// The state is stored after the views are updated, and onClick and manageSuspend read it
		// on later clicks.
		state = newState;
	}

	private boolean manageSuspend(boolean warnIfConnected) {
		boolean done = false;
		LOG.debug("manageSuspend with " + state, new Object[0]);

		// Null counts as suspended. With no state yet or SUSPENDED, toggleSuspend(true) runs at
		// once and the label returns to Suspend. In any other state, with warnIfConnected set,
		// dialog 103 is shown instead and the method returns false.
		boolean suspendMode = state == null || state == ConnectionState.SUSPENDED;
		
		// Check confirmation
		if (!suspendMode && warnIfConnected) {
			showDialog(103);
		} else {
			connection.toggleSuspend(suspendMode);
			
   		 	// The label is set here directly, before any later onStateChanged call sets it again.
   		 	suspendButton.setText(suspendMode ? StringResources.buttonSuspend : StringResources.buttonResume);

			done = true;
		}
		return done;
	}

    
	/**
	 * Called when user did click button
	 * @param view View pressed
	 */
	@Override
	public void onClick(View view) {

		// The clicked view is matched by identity against the three stored buttons.
		if (view == searchButton) {
			// Show the GetBlue Devices list to select a Bluetooth device
			Intent listIntent = GetBlueDevicesList.createIntent(this);
			this.startActivityForResult(listIntent, 100);
			
		} else if (view == connectButton) {
			LOG.debug("manageConnection with " + state, new Object[0]);

			// This null check is needed because a switch on a null enum throws
			// NullPointerException. Only CONNECTED and DISCONNECTED act; every other state leaves
			// the click without effect.
			if (state == null) {
				// Nothing to do
			} else {
				switch (state) {
				case CONNECTED:
					connection.disconnect();
					break;
				case DISCONNECTED:
					connection.connect();
					break;
				}
			}
			
		} else if (view == suspendButton) {
			// Passing true makes a live connection ask for confirmation first.
			manageSuspend(true);
		} 
	}

	/**
	 * Called when connection with device could not be established.
	 * 
	 * @param deviceId
	 *            device identifier
	 * @param status
	 *            status
	 */
	@Override
	public final void onConnectFailed(long deviceId, int status) {
		
		// Log message
		String text = getString(StringResources.connectFailedFormat, status < 0 ? "?" : String.valueOf(status));
		// The text was formatted with "?" for a negative status and with the decimal number
		// otherwise. For example, -1 gives "?" and 7 gives "7".
		logAdapter.addInfo(text);
		
	}

	/**
	 * Called when communication status changes
	 * @param deviceId device identifier
	 * @param status new status
	 */
	@Override
	public final void onStatus(long deviceId, int status, String reason) {
		
		// Log message
		if (status != 0) {
			// Zero means connected. Any other status goes to showError with the reason as the
			// format argument.
			showError(StringResources.statusErrorFormat, status, reason);
		} else {
			logAdapter.addInfoResource(StringResources.connected);
		}
		
	}

	/**
	 * Called when a device was found
	 * @param deviceId device identifier
	 * @param name device name
	 * @param isSPP true for a serial port profile device
	 * @param deviceType device type
	 */
	@Override
	public final void onDeviceFound(long deviceId, String name, boolean isSPP, String deviceType) {
		
		// Log message 
		int resId = isSPP ? StringResources.deviceFoundSpp : StringResources.deviceFoundOther; 
		// isSPP picks between two format strings, and both are filled with the device name.
		logAdapter.addDevice(getString(resId, name));
	}

	/**
	 * Called when a warning occurred; ignored here.
	 * @param deviceId device identifier
	 * @param status status
	 * @param reason reason
	 */
	@Override
	public final void onWarning(long deviceId, int status, String reason) {
	}

	/**
	 * Called when new data arrives
	 * @param deviceId device identifier
	 * @param data received data
	 * @param start offset of the first byte
	 * @param end byte count used
	 */
	@Override
	public final void onDataReceived(long deviceId, byte[] data, int start, int end) {

		// Prepare data to display
		String text = getString(StringResources.dataReceivedFormat, new String(data, start, end));
		// The text was built by passing end as the length argument of new String, counted from
		// start, so the bytes are decoded with the platform default charset.
		logAdapter.addInfo(text);
	}
	
	/**
	 * Called on device disconnection.
	 * @param deviceId device identifier
	 * @param status status
	 */
	@Override
	public final void onDisconnect(long deviceId, int status, String reason) {
		
		// Log message
		if (status == 0) {
			// Status 0 is a normal disconnect, and any other status goes through showError.
			logAdapter.addInfoResource(StringResources.disconnected);
		} else {
			showError(StringResources.disconnectErrorFormat, status, reason);
		}
	}

	private void showError(int formatSpecId, int status, String statusParam) {
		
		String msg;
		// Statuses 70 and 80 share one fixed message, and 90, 91 and 102 each have their own. All
		// of these ignore formatSpecId and the reason. Any other status fills formatSpecId with
		// the reason text only. For example, onStatus with 90 logs statusMessage90, while onStatus
		// with 5 logs statusErrorFormat filled with the reason.
		switch (status) {
		case 70:
		case 80:
			msg = getString(StringResources.statusMessage70);
			break;
		case 90:
			msg = getString(StringResources.statusMessage90);
			break;
		case 91:
			msg = getString(StringResources.statusMessage91);
			break;
		case 102:
			msg = getString(StringResources.statusMessage102);
			break;
		default:
			msg = getString(formatSpecId, statusParam);
		}
		logAdapter.addError(msg);
		
	}

	/**
	 * Called when an aux event occurred
	 * @param deviceId device identifier
	 * @param auxId event identifier
	 * @param state2 connection state
	 * @param param1 first parameter
	 * @param param2 second parameter
	 */
	@Override
	public final void onEvent(long deviceId, int auxId, int state2, int param1, String param2) {
	}

	/**
	 * Called when a message shall be displayed; ignored here.
	 * @param text message to display
	 */
	@Override
	public final void onMessage(long deviceId, String text) {
	}

	/**
	 * Called when device search started
	 */
	@Override
	public final void onSearchStarted() {
		// A search start is logged as a search message.
		String text = getString(StringResources.searchStarted);
		logAdapter.addSearchMessage(text);
	}

	/**
	 * Called when association finished
	 */
	@Override
	public final void onSearchFinished(String searchDetail) {
		// The search button is enabled again when a search finishes. A null detail logs the normal
		// finished line, and a non-null detail is logged as an error containing it.
		searchButton.setEnabled(true);
		if (searchDetail == null) {
			String text = getString(StringResources.searchFinished);
			logAdapter.addSearchMessage(text);
		} else {
			String text = getString(StringResources.searchFinishedDetail, searchDetail);
			logAdapter.addError(text);
		}
		
	}

}
