/*
 * Lets the user pick the Bluetooth device a datasource should use, by typing a name and address,
 * picking it from a discovery scan, or choosing from a dialog, and hands the result back to the
 * base editor as a BluetoothDatasource. showEntry builds the views and the device adapter and
 * fills the form from the given entry; onStart checks that an adapter exists and is enabled and
 * may start a scan. setDiscovering starts or cancels discovery through a listener it creates on
 * first use. The discovering flag is shared by setDiscovering, showScanState and readFormData, and
 * readFormData also treats a hidden scan button as meaning the local-device layout is on screen.
 */
package com.milerio.android.getblue.device.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.milerio.android.TApplication;
import com.milerio.android.getblue.device.DatasourceStorage;
import com.milerio.android.resources.IdResources;
import com.milerio.android.resources.LayoutResources;
import com.milerio.android.resources.StringResources;
import com.milerio.bluetooth.BluetoothDeviceInfo;
import com.milerio.bluetooth.BluetoothException;
import com.milerio.bluetooth.DiscoveryListener;
import com.milerio.bluetooth.android.AndroidBluetoothAdapter;
import com.milerio.bluetooth.android.AndroidBluetoothFactory;
import com.milerio.getblue.android.datasource.BluetoothDatasource;
import com.milerio.getblue.android.service.Datasource;

/**
 * This activity displays a list of devices, allows search for compatible devices and configures the device data-source used
 * by GetBlue SDK.
 *
 */
public class GetBlueDevicesList extends DatasourceEdit implements View.OnClickListener,
        AdapterView.OnItemClickListener, DiscoveryListener {

    /** Intent extra key marking the intent as input. */
    static final String EXTRA_INPUT = "input";

    /** The android.util.Log Tag.*/
    static final String TAG = GetBlueDevicesList.class.getSimpleName();

    /**
     * Request enable BT
     */
    private static final int DIALOG_REQUEST_BT_ENABLE = 102;

    /**
     * Request set bluetooth data source
     */
    private static final int DIALOG_CONFIGURE = 104;

    final Handler uiHandler = new UiHandler(this, (byte) 0);
    /** Holds the adapter for the list of devices */
    ArrayAdapter deviceAdapter;
    /** Used to detect and configure the Bluetooth connection */
    AndroidBluetoothAdapter bluetoothAdapter;

    /**
     * Created by the first setDiscovering(true) and reused on later starts; showEntry sets it back
     * to null, so a new listener is made after each shown entry.
     */
    private DeviceDiscoveryListener discoveryReceiver;
    private ListView deviceList;
    Button scanButton;
    private View progressView;
    private View idleView;
    private EditText nameField;
    private EditText addressField;
    private ToggleButton secureToggle;
    /**
     * True from a successful startDiscovery until the next cancel; it picks the middle branch of
     * showScanState and decides whether readFormData resets the scan UI.
     */
    private boolean discovering;
    /** A text view to display the search state */
    private TextView statusText;
    /** Display show datasources button */
    Button showDevicesButton;

    /**
     * Construct a default activity.
     *
     * @see DatasourceEdit#DatasourceEdit(int, String)
     */
    public GetBlueDevicesList() {
        // The layout resource and the "BLUETOOTH" key go to the base editor; the button ids and
        // the indeterminate progress flag below are base-class fields set right after.
        super(LayoutResources.bluetooth_list, "BLUETOOTH");

        saveButtonId = IdResources.save_button;

        cancelButtonId = IdResources.cancel_button;

        indeterminateProgress = true;
    }

    /**
     * This method is used to get a list of possible devices.
     *
     * @param context
     *            the context of the calling application
     *
     * @return a {@link Intent} for a {@link GetBlueDevicesList}
     */
    public static Intent newIntent(Context context) {
        // The stored datasource is sent in the "to" extra together with the input flag.
        DatasourceStorage storage=new DatasourceStorage(context);
        BluetoothDatasource bluetooth = storage.load();

        Intent intent = new Intent(context, GetBlueDevicesList.class);
        intent.putExtra("to", bluetooth);
        intent.putExtra(EXTRA_INPUT, true);

        // With false here, onStart, which reads this key with a default of false, does not start a
        // scan by itself.
        intent.putExtra("startDiscovery", false);

        return intent;		
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 500 is the one matched in onMenuItemSelected to open the device manager.
        menu.add(0, 500, 0, StringResources.menu_devices);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case 500:
                startActivity(new Intent(this, GetBlueDeviceManager.class));
                result = true;
                break;

            default:
                // Any other id goes to the base class so its own menu items keep working.
                result = super.onMenuItemSelected(featureId, item);
                break;
        }
        return result;
    }

    /**
     * Configure BT adapter, and pre-configure the Layout objects.
     *
     * @see com.milerio.bluetooth.android.AndroidBluetoothAdapter
     * @see com.milerio.bluetooth.android.AndroidBluetoothFactory
     */
    @Override
    protected final void showEntry(Datasource entity) {
        BluetoothDatasource getblue = (BluetoothDatasource) entity;

        // Get the local Bluetooth adapter
        try {
            // If the factory throws, bluetoothAdapter stays null; the lifecycle methods check for
            // null, and onStart then shows the no-adapter dialog.
            bluetoothAdapter = (AndroidBluetoothAdapter) AndroidBluetoothFactory.getInstance(this).createAdapter();
        } catch (BluetoothException e) {
            Log.e(TAG, "Error while getting BT adapter", e);
        }

        // A new adapter is built for each shown entry, so devices from an earlier scan are not
        // carried over.
        this.deviceAdapter = new DeviceListAdapter(this, this);

        // Forces setDiscovering to create a new discovery listener on its next start.
        this.discoveryReceiver = null;

        this.statusText = (TextView) super.findViewById(IdResources.status_text);

        this.showDevicesButton = (Button) super.findViewById(IdResources.show_devices_button);
        this.showDevicesButton.setOnClickListener(this);

        this.progressView = super.findViewById(IdResources.progress_view);
        this.idleView = super.findViewById(IdResources.idle_view);

        this.nameField = (EditText) super.findViewById(IdResources.name_field);
        this.addressField = (EditText) super.findViewById(IdResources.address_field);
        this.secureToggle = (ToggleButton) super.findViewById(IdResources.secure_toggle);
        // The secure row is hidden only when an adapter exists and reports no secure connection
        // support; with no adapter it stays visible.
        if (bluetoothAdapter != null && !bluetoothAdapter.isSecureConnectionSupported()) {
            View secureRow = super.findViewById(IdResources.secure_row);
            secureRow.setVisibility(TextView.GONE);
        }

        this.deviceList = (ListView) super.findViewById(IdResources.device_list);
        this.deviceList.setAdapter(this.deviceAdapter);
        this.deviceList.setOnItemClickListener(this);
        // Single choice mode lets onItemClick mark the picked device as checked.
        this.deviceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        this.scanButton = (Button) super.findViewById(IdResources.scan_button);
        this.scanButton.setOnClickListener(this);

        final boolean discovery;

        // No entry gives empty fields and discovery=false; a local-device entry gives empty fields
        // and discovery=true; a remote device fills in its name, address and secure flag with
        // discovery=false.
        if (getblue == null) {
            setDeviceFields(null, null);
            discovery = false;
        } else if (getblue.isLocalDevice()) {
            setDeviceFields(null, null);
            discovery = true;
        } else {
            this.setDeviceFields(getblue.getName(), getblue.getAddress());
            this.secureToggle.setChecked(getblue.isSecure());

            discovery = false;
        }

        // discovery is passed as the scanning argument: true shows the local status text and hides
        // the scan button, which readFormData reads as the local-device page; startDiscovery=false
        // means setDiscovering(false) cancels any running scan.
        updateScanUi(discovery, false);

        // The show-devices button is hidden only when an existing adapter says it has no bonded
        // device support.
        if (bluetoothAdapter != null && !bluetoothAdapter.supportsBondedDevices()) {
            this.showDevicesButton.setVisibility(TextView.GONE);
        }
    }

    @Override
    protected final Datasource readEntry() {
        // Returns null when the form fails a check in readFormData, after a dialog has been shown.
        return readFormData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bluetoothAdapter != null) {
            // The adapter is paused and resumed with the activity, skipped when none could be
            // created.
            bluetoothAdapter.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.resume();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The scan button toggles discovery: stop when running, start when idle.
        if (id == IdResources.show_devices_button) {
            // Display the table of possible devices
            super.showDialog(DIALOG_CONFIGURE);
        } else if (id == IdResources.scan_button) {
            // Scan for new devices
            setDiscovering(!discovering);
        }
    }

    /**
     * Any Throwable from the adapter is logged and reported as false, so callers such as
     * onItemClick carry on.
     */
    private boolean cancelDiscovery() {
        boolean canceled = false;
        try {
            canceled = bluetoothAdapter.cancelDiscovery();
        } catch (Throwable t) {
            Log.e(TAG, "Error while canceling the discovery", t);
        }

        return canceled;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long rowid) {
        // stop the running discovery
        cancelDiscovery();

        // get the selected device
        BluetoothDeviceInfo device = (BluetoothDeviceInfo) this.deviceAdapter.getItem(position);

        // select the new device
        this.deviceList.setItemChecked(position, true);

        // set the device information fields
        String name = device.getName();
        // A device with no reported name shows a localized placeholder instead of an empty name
        // field.
        if (name == null) {
            name = getString(StringResources.unknown_device);
        }
        setDeviceFields(name, device.getAddress());

        // setDiscovering(false) clears the discovering flag first, so showScanState(false) takes
        // the idle branch: idle view shown, list hidden.
        setDiscovering(false);
        showScanState(false);
    }

    private void setDeviceFields(String name, String address) {
        // Both null and empty become an empty field.
        this.nameField.setText(name == null || name.length() == 0 ? "" : name);
        this.addressField.setText(address == null || address.length() == 0 ? "" : address);
    }

    /**
     * Three layouts: scanning shows only the progress view and removes the scan button;
     * discovering shows the device list with an enabled button; otherwise the idle view replaces
     * the list and the button is enabled.
     */
    private void showScanState(boolean scanning) {
        if (scanning) {
            this.progressView.setVisibility(TextView.VISIBLE);
            this.idleView.setVisibility(TextView.GONE);
            this.deviceList.setVisibility(ListView.INVISIBLE);
            this.scanButton.setVisibility(Button.GONE);
        } else if (this.discovering) {
            this.progressView.setVisibility(TextView.GONE);
            this.idleView.setVisibility(TextView.GONE);
            this.deviceList.setVisibility(ListView.VISIBLE);
            this.scanButton.setVisibility(Button.VISIBLE);
            this.scanButton.setEnabled(true);
        } else {
            this.progressView.setVisibility(TextView.GONE);
            this.idleView.setVisibility(TextView.VISIBLE);
            this.deviceList.setVisibility(ListView.INVISIBLE);
            this.scanButton.setEnabled(true);
            this.scanButton.setVisibility(Button.VISIBLE);
        }
    }

    /**
     * The status text follows scanning; discovery starts only for scanning=false and
     * startDiscovery=true, so (false, true) starts a scan while (true, any) and (false, false)
     * cancel one.
     */
    private void updateScanUi(boolean scanning, boolean startDiscovery) {
        if (scanning) {
            this.statusText.setText(StringResources.status_local);
        } else {
            this.statusText.setText(StringResources.status_remote);
        }

        setDiscovering(!scanning && startDiscovery);

        showScanState(scanning);
    }

    private BluetoothDatasource readFormData() {

        // prepare the data to store
        BluetoothDatasource getBlue = new BluetoothDatasource();

        // A hidden scan button means showScanState(true) put up the local-device layout, so the
        // adapter's own name and address are stored with the local description.
        if (this.scanButton.getVisibility() != Button.VISIBLE) {
            // if the button isn't visible, the second page is shown
            getBlue.setName(this.bluetoothAdapter.getName());
            getBlue.setAddress(this.bluetoothAdapter.getAddress());
            getBlue.setDescription(getString(StringResources.local_device));
        } else {
            // set the device entity values to store
            getBlue.setName(nameField.getText()
                    .toString());
            getBlue.setAddress(addressField.getText()
                    .toString());
            // A typed or picked remote device carries no description but keeps the secure toggle
            // state.
            getBlue.clearDescription();
            getBlue.setSecure(secureToggle.isChecked());
        }

        // verify that a device was selected
        if (getBlue.getName()
                .length() == 0 && getBlue.getAddress()
                        .length() == 0) {
            super.showDialog(13);

            // Only when no scan is running does the UI go back to the remote idle layout, so an
            // active discovery list stays visible.
            if (!discovering) {
                updateScanUi(false, false);
            }

            // Null tells the caller there is nothing to save; the same holds for the validity
            // check below.
            return null;
        }
        // verify that the entry is valid
        if (!getBlue.isValid()) {
            super.showDialog(11);
            return null;
        }
        return getBlue;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Extras may be null, which the check below handles by not scanning.
        Bundle extras = super.getIntent()
                .getExtras();

        // hide the title progress indicator
        super.setProgressBarIndeterminateVisibility(false);

        // No adapter shows the no-adapter dialog; a disabled adapter shows the enable request;
        // otherwise a scan starts only if the intent set startDiscovery to true.
        if (this.bluetoothAdapter == null) {
            super.showDialog(101);
        } else {
            if (!this.bluetoothAdapter.isEnabled()) {
                super.showDialog(DIALOG_REQUEST_BT_ENABLE);
            } else {
                if (extras != null && extras.getBoolean("startDiscovery", false)) {
                    // updateScanUi(false, true) already starts discovery, so the next call finds a
                    // listener and takes the restart branch: cancel, clear the list, start again.
                    updateScanUi(false, true);
                    setDiscovering(true);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // Discovery is stopped when the activity is no longer visible; with no adapter this does
        // nothing.
        super.onStop();
        // stop a running discovery
        setDiscovering(false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // All three dialogs here use the application name as their title.
        TApplication app = (TApplication) super.getApplication();
        Dialog dialog = null;
        switch (id) {
            /**
             * Bluetooth message dialog<br>
             */
            case 101:
                // Not cancelable, so the user has to press OK, which goes to a listener holding
                // this activity.
                dialog = (new AlertDialog.Builder(this))
                        .setTitle(app.getAppName())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(StringResources.no_bluetooth_adapter)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new NoBluetoothOkListener(this))
                        .create();
                break;

            /**
             * Request enable Bluetooth dialog<br>
             */
            case DIALOG_REQUEST_BT_ENABLE:
                // Also not cancelable; yes and no each go to their own listener holding this
                // activity.
                dialog = (new AlertDialog.Builder(this))
                        .setTitle(app.getAppName())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(StringResources.enable_bluetooth)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new EnableBluetoothYesListener(this))
                        .setNegativeButton(android.R.string.no, new EnableBluetoothNoListener(this))
                        .create();
                break;

            /**
             * Device selection dialog<br>
             */
            case DIALOG_CONFIGURE:
                // Build the dialog
                DeviceChoiceAdapter items = new DeviceChoiceAdapter(this);

                /* Create the dialog and associate the adapter */
                dialog = (new AlertDialog.Builder(this)).setTitle(app.getAppName())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setAdapter(items, new DeviceChoiceClickListener(this))
                        .setCancelable(true)
                        .create();
                break;
            default:
                // Ids not handled here, such as those shown by readFormData, are built by the base
                // class.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Starts a device discovery (asynchronous).
     *
     * @param discover
     *            <code>true</code> to start searching for devices, <code>false</code> to cancel current search.
     */
    final void setDiscovering(boolean discover) {
        try {
            if (discover) {
                boolean createFilter = false;
                // The first start creates the listener and sets createFilter; later starts cancel
                // the running discovery and clear the list before starting again.
                if (this.discoveryReceiver == null) {
                    // create the listener for discovered devices
                    this.discoveryReceiver = new DeviceDiscoveryListener(this, (byte) 0);
                    createFilter = true;
                } else {
                    this.bluetoothAdapter.cancelDiscovery();
                    this.deviceAdapter.clear();
                }

                // start discovery
                if (bluetoothAdapter.startDiscovery(discoveryReceiver)) {
                    // Indicate scanning in the title
                    super.setProgressBarIndeterminateVisibility(true);

                    // On success the flag is set, the button turns into a stop button and the
                    // device list is shown.
                    this.discovering = true;

                    this.scanButton.setText(super.getString(StringResources.stop_scan));

                    // The fields are cleared and, with discovering now true, showScanState(false)
                    // takes the list branch.
                    setDeviceFields(null, null);
                    showScanState(false);
                } else if (createFilter) {
                    // could not start discovery
                    this.discovering = false;

                    // The scan button is disabled only when a first attempt fails; a failed
                    // restart leaves the flag and button as they were.
                    this.scanButton.setEnabled(false);
                }
            } else if (bluetoothAdapter != null) {
                // cancel in-progress device discovery
                this.bluetoothAdapter.cancelDiscovery();

                // Turn off title progress indicator
                super.setProgressBarIndeterminateVisibility(false);

                // Cancelling clears the flag and turns the button back into a start button, but
                // does not change the view layout.
                this.discovering = false;

                this.scanButton.setText(super.getString(StringResources.start_scan));
            }
        } catch (Exception e) {
            // Any exception is logged and shown as a toast; the flag and views stay as they were.
            Log.e(TAG, "Unexcepted error", e);
            Toast.makeText(this, "Unexcepted error", Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.bluetoothAdapter != null) {
            try {
                if (false) {
                    throw (BluetoothException) null;
                }
                this.bluetoothAdapter.close();
                // Nulled after close so the null checks in later lifecycle calls skip it.
                this.bluetoothAdapter = null;
            } catch (BluetoothException e) {
                Log.e(TAG, "onDestroy", e);
            }
        }
    }

    /**
     * Discovery end re-enables the devices button, and updateScanUi(false, false) clears the
     * discovering flag and switches to the idle layout with the list hidden.
     */
    @Override
    public final void onDiscoveryFinished() {
        // enable the show devices button
        this.showDevicesButton.setEnabled(true);

        // update the scanning UI
        updateScanUi(false, false);

        // Turn off title progress indicator
        super.setProgressBarIndeterminateVisibility(false);
    }
}
