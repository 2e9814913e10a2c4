/*
 * Shows one stored device configuration as a preference row and opens the matching editing screen
 * when the row is tapped. The device is loaded from DeviceConfigStore by this preference's key,
 * both to build the summary and on click. On click, its settings are copied into the default
 * shared preferences and the connection type is read. An activity class is then picked for that
 * type and started with the key as an extra. A summary passed to setSummary is cached and takes
 * the place of the computed one.
 */
package com.milerio.stdio.android.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import app.preferences.ResourcePreferences;
import app.common.AppUtils;
import app.log.LogManager;
import app.log.Logger;
import app.connection.ConnectionType;
import device.connection.DeviceSettings;
import device.error.FormatException;
import device.error.MissingKeyException;
import app.config.stdio.DeviceConfigStore;
import app.config.stdio.StdIoPreferences;

import com.milerio.stdio.android.preference.activity.BluetoothClientPreferences;
import com.milerio.stdio.android.preference.activity.BluetoothServerPreferences;
import com.milerio.stdio.android.preference.activity.HttpClientPreferences;
import com.milerio.stdio.android.preference.activity.TCPClientPreferences;
import com.milerio.stdio.android.preference.activity.TCPServerPreferences;
import com.milerio.stdio.android.preference.activity.UDPClientPreferences;
import com.milerio.stdio.android.preference.activity.UDPServerPreferences;
import com.milerio.stdio.android.preference.activity.WebsocketClientPreferences;
import com.milerio.stdio.android.preference.activity.WebsocketServerPreferences;

public class DeviceConfigPreference extends Preference {

	public static final Logger logger = LogManager.getLogger("StdIO");
	/**
	 * Last non-null summary given to setSummary. While it is set, getSummary skips loading the
	 * device.
	 */
	public String cachedSummary = null;

	/**
	 * Constructor for the preference item.
	 * 
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP) // API 21
	public DeviceConfigPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Constructor for the preference item.
	 * 
	 */
	public DeviceConfigPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Constructor for the preference item.
	 * 
	 */
	public DeviceConfigPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DeviceConfigPreference(Context context) {
		super(context);
	}

	@Override
	public CharSequence getSummary() {
		// A summary set via setSummary() takes precedence over the computed one
		if (cachedSummary != null) {
			return cachedSummary;
		}
		String summary = "";

		// Get the settings of the designated device
		DeviceSettings deviceSettings = null;
		// Without a cached summary, the store is read on every call. A missing key or a format
		// error leaves the summary empty instead of failing the row.
		try {
			deviceSettings = DeviceConfigStore.loadDevice(new ResourcePreferences(getContext(), true), getKey());
			summary = AppUtils.getConnectionSummary(getContext(), deviceSettings);
		} catch (MissingKeyException e) {
			// Ignore
		} catch (FormatException e) {
			// Ignore
		}

		return summary;
	}

	@Override
	public void notifyChanged() {
		super.notifyChanged();
	}

	@Override
	public void onClick() {
		DeviceSettings deviceSettings = null;
		try {
			deviceSettings = DeviceConfigStore.loadDevice(new ResourcePreferences(getContext(), true), getKey());
		} catch (MissingKeyException e) {
			// Load failures are logged with the key, and nothing is opened afterwards.
			logger.error(String.format("Error editing device settings (cannot find key %s)", getKey()));
			deviceSettings = null;
		} catch (FormatException e) {
			logger.error(String.format("Error editing device settings (cannot parse key %s)", getKey()));
			deviceSettings = null;
		}

		if (deviceSettings != null) {
			// Aggregate device properties to system preferences manager
			getPreferenceManager();
			// The settings are copied into the default shared preferences before the editing
			// activity is started.
			StdIoPreferences.attachPreferences(PreferenceManager.getDefaultSharedPreferences(getContext()), deviceSettings);

			// Create an intent (with device key as parameter) to show the
			// native editing screen, depending on the device type
			Context context = getContext();
			// A non-persistent preference passes an empty key to the editing screen.
			String overrideDeviceKey = isPersistent() ? getKey() : "";
			ConnectionType type = StdIoPreferences.readDeviceType(context);
			Class<?> cls = null;

			// A null type, or a type with no case below, opens nothing.
			if (type != null) {
				switch (type) {
				case BLUETOOTH_CLIENT:
					cls = BluetoothClientPreferences.class;
					break;

				case BLUETOOTH_SERVER:
					cls = BluetoothServerPreferences.class;
					break;

				case HTTP_CLIENT:
					cls = HttpClientPreferences.class;
					break;

				case TCP_CLIENT:
					cls = TCPClientPreferences.class;
					break;

				case TCP_SERVER:
					cls = TCPServerPreferences.class;
					break;

				case UDP_CLIENT:
					cls = UDPClientPreferences.class;
					break;

				case UDP_SERVER:
					cls = UDPServerPreferences.class;
					break;

				case WEBSOCKET_CLIENT:
					cls = WebsocketClientPreferences.class;
					break;

				case WEBSOCKET_SERVER:
					cls = WebsocketServerPreferences.class;
					break;

				default:
					break;
				}

				// ... and show the preference
				if (cls != null) {
					Intent prefIntent = new Intent(context, cls);
					// The editing activity receives the key under PARAM_DEVICE_KEY.
					prefIntent.putExtra("PARAM_DEVICE_KEY", overrideDeviceKey);
					context.startActivity(prefIntent);
				}
			}
		}
	}

	/**
	 * Set the summary text of the preference item.
	 */
	@Override
	public void setSummary(CharSequence summary) {
		// The superclass is updated first, so the displayed summary changes even when the cache
		// stays as it is.
		super.setSummary(summary);

		// Null clears the cache, so getSummary computes the text again. An equal value leaves the
		// cache alone, and any other value is stored as a String.
		if (summary == null && cachedSummary != null) {
			cachedSummary = null;
		} else if (summary != null && !summary.equals(cachedSummary)) {
			cachedSummary = summary.toString();
		}
	}

}
