/*
 * Provides a dialog preference for choosing one paired Bluetooth device and storing it as a JSON
 * string. When the dialog is built, a DeviceListAdapter loads paired devices from the shared
 * Bluetooth provider, deduplicated by address, and shows either the list or a fallback label.
 * Tapping a row records its index and simulates the positive button. onDialogClosed then turns
 * that row into JSON through BluetoothDeviceSettings and passes it through the change listener
 * into setPrefValue, which persists it, updates the summary and notifies dependents. A neutral
 * button opens the system Bluetooth settings, and SavedState carries the value across
 * configuration changes when the preference is not persistent.
 */
package com.milerio.stdio.android.preference;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.common.AppUtils;
import app.stdio.Platform;
import app.connection.BluetoothDeviceSettings;
import app.stdio.platform.BluetoothAdapterProvider;
import app.stdio.provider.DeviceInfo;

import com.milerio.android.bluescanner.full.R;

import java.util.HashMap;
import java.util.List;

public class BluetoothDevicePreference extends DialogPreference {

	/**
	 * List adapter over DeviceInfo items. Its add and clear keep devicesByAddress in step with the
	 * list, so each address appears at most once.
	 */
	public class DeviceListAdapter extends ArrayAdapter {

		public HashMap<String, DeviceInfo> devicesByAddress = new HashMap<String, DeviceInfo>();

		public DeviceListAdapter(Context context) {
			super(context, R.layout.bluetooth_devices_list_item);

			// Pre-fill list of paired devices
			loadDevices();
		}

		public final void loadDevices() {

			// The provider is created lazily in a shared static field, so later adapters reuse the
			// first one. It must be a BluetoothAdapterProvider, or the cast below throws.
			if (AppUtils.bluetoothProvider == null) {
				AppUtils.bluetoothProvider = Platform.getInstance().factory.getBluetoothProvider();
			}
			List<DeviceInfo> devices = ((BluetoothAdapterProvider) AppUtils.bluetoothProvider).getPairedDevices();

			if (devices.size() > 0) {
				for (DeviceInfo item : devices) {
					String address = item.address;
					// Duplicates are skipped by address. super.add is called directly because the
					// map entry has just been written, so the overridden add would reject the
					// item.
					if (devicesByAddress.get(address) == null) {
						devicesByAddress.put(address, item);
						super.add(item);
					}
				}
			}
		}

		@Override
		public void add(Object object) {
			DeviceInfo item = (DeviceInfo) object;
			String address = item.address;
			if (devicesByAddress.get(address) == null) {
				devicesByAddress.put(address, item);
				super.add(item);
			}
		}

		@Override
		public void clear() {
			// The map must be cleared together with the list. Otherwise a reload after clear would
			// find every address already known and show nothing.
			devicesByAddress.clear();
			super.clear();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			DeviceInfo device = (DeviceInfo) getItem(position);
			// The empty name is replaced on the shared DeviceInfo itself, so JSON built later from
			// that row also carries "Unknown" as the name.
			if (AppUtils.isEmptyString(device.name)) {
				device.name = "Unknown";
			}

			if (view == null) {
				// Inflation needs the adapter's context to be an Activity; any other context
				// throws ClassCastException here. Recycled views skip this step.
				Activity activity = (Activity) getContext();
				LayoutInflater inflater = activity.getLayoutInflater();
				view = inflater.inflate(R.layout.bluetooth_devices_list_item, parent, false);
			}

			TextView name = (TextView) view.findViewById(R.id.bluetooth_devices_list_item_name);
			name.setText(device.name);

			TextView address = (TextView) view.findViewById(R.id.bluetooth_devices_list_item_address);
			address.setText(device.address);

			final TextView deviceClass = (TextView) view.findViewById(R.id.bluetooth_devices_list_item_class);

			String classText;

			// Takes the five major-class bits 8 to 12 of the class of device. For example, for
			// 0x5A020C shifting gives 0x5A02 and masking gives 2, which is the phone case.
			final byte deviceClassId = (byte) (0x1F & (device.deviceClass >> 8));

			Context context = getContext();

			switch (deviceClassId) {
			case 0: // Miscellaneous
				classText = context.getString(R.string.bluetooth_device_class_misc);
				break;

			case 1: // Computer
				classText = context.getString(R.string.bluetooth_device_class_computer);
				break;

			case 2: // Phone
				classText = context.getString(R.string.bluetooth_device_class_phone);
				break;

			case 3: // NetworkingDevices
				classText = context.getString(R.string.bluetooth_device_class_networking);
				break;

			case 4: // Audio Video
				classText = context.getString(R.string.bluetooth_device_class_audio_video);
				break;

			case 5: // Peripheral
				classText = context.getString(R.string.bluetooth_device_class_peripheral);
				break;

			case 6: // Imaging
				classText = context.getString(R.string.bluetooth_device_class_imaging);
				break;

			case 7: // Wearable
				classText = context.getString(R.string.bluetooth_device_class_wearable);
				break;

			case 8: // Toy
				classText = context.getString(R.string.bluetooth_device_class_toy);
				break;

			case 9: // Health
				classText = context.getString(R.string.bluetooth_device_class_health);
				break;

			// The mask keeps values in 0 to 31, so 31 and every value from 10 to 30 get the
			// uncategorized text.
			case (byte) 31: // Uncategorized
			default:
				classText = context.getString(R.string.bluetooth_device_class_uncategorized);
				break;
			}

			deviceClass.setText(classText);

			return view;
		}
	}

	public DeviceListAdapter deviceAdapter = null;

	/**
	 * Position of the tapped row in the open dialog, or -1 when none has been tapped; it is reset
	 * each time the dialog is built.
	 */
	public int selectedIndex;

	// the preference value of the underlying DialogPreference
	public String value;

	/*
	 * The SavedState class is used to hold the string value across configuration changes & restore its value when the dialog was open when the
	 * configuration changes.
	 */
	public static class SavedState extends BaseSavedState {

		/**
		 * The platform rebuilds SavedState through this creator. The parcel constructor must read
		 * fields in the same order that writeToParcel wrote them.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		public String savedValue;

		public SavedState(Parcel source) {
			super(source);

			savedValue = source.readString();
		}

		/**
		 * Called when a configuration change occurs to allow Android to save the values
		 * 
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// call writeToParcel on BaseSavedState
			super.writeToParcel(dest, flags);

			// Must stay after the superclass data, matching the single readString in the parcel
			// constructor.
			dest.writeString(savedValue);
		}

		/**
		 * Constructor for when the superclass state is obtained
		 * 
		 */
		public SavedState(Parcelable superState) {
			// Call the constructor on BaseSavedState
			super(superState);
		}
	}

	public BluetoothDevicePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BluetoothDevicePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP) // API 21
	public BluetoothDevicePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP) // API 21
	public BluetoothDevicePreference(Context context) {
		super(context);
	}

	public String getValue() {
		return value;
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// Only a positive close with a tapped row stores anything. The change listener may veto
		// the new value, and then the stored value stays as it was.
		if (positiveResult) {
			String value = null;

			// If there is an index set, set the created bluetooth URL
			if (selectedIndex >= 0 && deviceAdapter != null) {
				DeviceInfo item = (DeviceInfo) deviceAdapter.getItem(selectedIndex);
				if (item != null) {
					value = BluetoothDeviceSettings.toJson(item.address, item.name, item.deviceClass);
					if (callChangeListener(value)) {
						setPrefValue(value);
					}
				}
			}
		}
	}

	@Override
	public Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Get the Activity context
		Context context = getContext();

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);

		// Add padding all around (24dp, converted to px)
		int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
		// With a density of 2.0, the 24 dp padding becomes 48 px; the int cast drops any fraction.
		content.setPadding(padding, padding, padding, padding);

		// A new adapter is made for each dialog, so the list shows the pairings present when the
		// dialog opens.
		deviceAdapter = new DeviceListAdapter(getContext());

		// Add the list
		ListView deviceList = new ListView(context);
		deviceList.setId(R.id.bluetooth_devices_list);
		deviceList.setAdapter(deviceAdapter);
		deviceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Reset so that a dialog closed without tapping a row does not reuse an earlier selection.
		selectedIndex = -1;

		// Define action on list element selection
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				selectedIndex = position;
				AlertDialog dialog = (AlertDialog) getDialog();
				// Reporting a positive click before dismissing makes onDialogClosed receive true
				// and read the selectedIndex just set.
				BluetoothDevicePreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});

		content.addView(deviceList);

		// Add the label to be displayed if the list is empty
		TextView label = new TextView(context);
		label.setId(R.id.bluetooth_devices_text);
		// Without the BLUETOOTH permission, the label names the missing permission instead of
		// showing the generic message.
		if (getContext().checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
			label.setText("Missing "+Manifest.permission.BLUETOOTH);
		} else {
			label.setText(R.string.stdio_preferences_bluetooth_device_dialog_unavail_msg);
		}
		content.addView(label, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Set visibility of list and label
		deviceList.setVisibility(deviceAdapter.isEmpty() ? View.GONE : View.VISIBLE);
		label.setVisibility(deviceAdapter.isEmpty() ? View.VISIBLE : View.GONE);

		builder.setView(content); // set this layout for the dialog
		// With no positive button, tapping a row is the only way to confirm a choice.
		builder.setPositiveButton(null, null); // Set to null to disable OK button

		// The button's listener is set in showDialog, because the button exists only after the
		// dialog has been shown.
		builder.setNeutralButton(R.string.stdio_preferences_bluetooth_device_dialog_settings_button, null);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Check whether we saved the state in onSaveInstanceState
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// Didn't save the state, so call superclass
			super.onRestoreInstanceState(state);
			return;
		}

		// Cast state to custom BaseSavedState and pass to
		// superclass
		SavedState myState = (SavedState) state;
		// The superclass part is restored first. The saved value then goes through setPrefValue,
		// which also persists it and refreshes the summary.
		super.onRestoreInstanceState(myState.getSuperState());

		// Set this Preference's value from the
		// BaseSavedState.
		setPrefValue(myState.savedValue);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}

		// For a non-persistent preference, the current value travels in SavedState and comes back
		// through onRestoreInstanceState.
		final SavedState myState = new SavedState(superState);
		myState.savedValue = getValue();

		return myState;
	}

	@Override
	public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When restoring, the persisted string is read with the current field as the fallback.
		// Otherwise the XML default from onGetDefaultValue is used.
		setPrefValue(restoreValue ? getPersistedString(value) : (String) defaultValue);
	}

	public void setPrefValue(String value) {
		// Dependency state is sampled before and after the change, so dependents are notified only
		// when blocking actually flips.
		boolean wasBlocking = shouldDisableDependents();
		this.value = value;

		// The code reads parameters 0 and 1, so parseJson must return at least two entries. The
		// first is compared with the unconfigured address, and both fill the summary format.
		String[] parameters = BluetoothDeviceSettings.parseJson(value);
		if (AppUtils.isEqualNullSafe(parameters[0], "00:00:00:00:00:00")) {
			// no device configured
			setSummary(getContext().getString(R.string.stdio_preferences_bluetooth_client_summary_unconfigured));
		} else {
			setSummary(String.format(getContext().getString(R.string.stdio_preferences_bluetooth_device_summary), parameters[0], parameters[1]));
		}

		// Persisted on every call, including restores and initial setup.
		persistString(value);

		boolean isBlocking = shouldDisableDependents();
		if (isBlocking != wasBlocking) {
			notifyDependencyChange(isBlocking);
		}
	}

	@Override
	public void showDialog(Bundle state) {
		super.showDialog(state);

		// getButton works only after super.showDialog has created the dialog. Setting the listener
		// on the button view replaces the dialog's own handler, so pressing it does not dismiss
		// the dialog.
		AlertDialog dialog = (AlertDialog) getDialog();
		Button b = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Show the Android settings to manage configured bluetooth
				// devices
				if (BluetoothAdapter.getDefaultAdapter() != null) {
					Intent intent = new Intent();
					intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
					getContext().startActivity(intent);

				} else {
					Toast.makeText(BluetoothDevicePreference.getPreferenceContext(BluetoothDevicePreference.this), //
							BluetoothDevicePreference.getPreferenceContextAlt(BluetoothDevicePreference.this).getString(
									R.string.stdio_preferences_bluetooth_no_adapter), //
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public static Context getPreferenceContext(BluetoothDevicePreference preference) {
		return preference.getContext();
	}

	public static Context getPreferenceContextAlt(BluetoothDevicePreference preference) {
		return preference.getContext();
	}

	public void refreshDeviceList() {
		AlertDialog dialog = (AlertDialog) getDialog();
		// Does nothing unless the dialog currently exists. The adapter is cleared before reloading
		// so its address map does not suppress devices that are still paired.
		if (dialog != null) {
			ListView deviceList = (ListView) dialog.findViewById(R.id.bluetooth_devices_list);
			TextView label = (TextView) dialog.findViewById(R.id.bluetooth_devices_text);
			DeviceListAdapter adapter = (DeviceListAdapter) deviceList.getAdapter();
			adapter.clear();
			adapter.loadDevices();

			// Set visibility of list and label
			deviceList.setVisibility(deviceAdapter.isEmpty() ? View.GONE : View.VISIBLE);
			label.setVisibility(deviceAdapter.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}
}
