/*
 * Holds the scan screen's display state: the current scan status, send counters, add-in connection
 * flags, message text, and the chosen screen orientation with its toolbar icon. It survives
 * activity recreation by writing itself as a Parcelable into a Bundle under one key. The
 * DataRecord is left out of the parcel and reloaded lazily from the database by scan time in
 * getState. refresh pulls counters and the last scanner status from the connection manager and
 * feeds them through updateStatus, which in office mode can turn a status into an add-in error. It
 * also re-reads the orientation and manual-input settings when those preferences change.
 */
package app.scan.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.milerio.android.bluescanner.full.R;
import com.milerio.android.bluescanner.scanner.unitech.ScanDevice_UnitechPA700;
import com.milerio.android.bluescanner.scanview.ScanViewActivity;

import app.common.AppUtils;
import app.config.AppConfig;
import app.config.AppConfig.InputSource;
import app.history.store.DataRecord;
import app.history.store.RecordManager;
import app.action.processor.HistoryState;
import app.history.client.ConnectionException;
import app.history.client.ConnectionManager;
import app.scanner.settings.BluescannerPreferences;
import scan.manager.ParcelDataValue;
import scan.manager.ScanResult;
import c.d.a.f.editor.ScanStatus;
import c.d.a.f.editor.ScanStatus.MessageCode;
import c.d.a.f.editor.ScanStatus.ScanState;
import c.d.a.f.editor.StdIOServiceManager;
import app.log.Logger;
import device.connection.ConnectionState;

public class ViewState implements Parcelable, SharedPreferences.OnSharedPreferenceChangeListener, MessageHandler {

	// --- ToolbarNotification ---

	/** Defines the {@link ToolbarNotification toolbar notification} texts and colors. */
	public enum ToolbarNotification {
		/**
		 * Each constant holds a string resource, a color resource and whether the notification is
		 * highlighted; NONE uses 0 for both resources.
		 */
		NONE (0, 0, false),
		CONNECTION_UNAVAILABLE (R.string.fragment_scan_view__edit_tvToolbarNotification_connection_unavailable, R.color.connection_status_unavailable, true),
		READY (R.string.fragment_scan_view__edit_tvToolbarNotification_ready, R.color.connection_status_ready, true),
		SENDING_NOW (R.string.fragment_scan_view__edit_tvToolbarNotification_sending_now, R.color.text_primary, false),
		SENDING_LATER (R.string.fragment_scan_view__edit_tvToolbarNotification_sending_later, R.color.text_primary, false),
		DATA_SENT (R.string.fragment_scan_view__edit_tvToolbarNotification_data_sent, R.color.connection_status_ready, false),
		DATA_SENT_HISTORY (R.string.fragment_scan_view__edit_tvToolbarNotification_data_sent_history, R.color.connection_status_ready, false);
		
		// Data fields
		public int textRes;
		public int colorRes;
		public boolean highlighted;
		
		/** Class constructor. */
		private ToolbarNotification(int stringRes, int colorRes, boolean highlighted) {
			this.textRes = stringRes;
			this.colorRes = colorRes;
			this.highlighted = highlighted;
		}
	}

	/** Static reference to the {@link ScanViewActivity} logger. */
	public final static Logger LOG = ScanViewActivity.log;

	// View parameters
	public AppConfig settings = AppConfig.getInstance();
	public Activity activity = null;
	
	// Transient (manager) state (restore on recreate)
	public ToolbarNotification notification;
	/**
	 * Not written to the parcel; getState rebuilds it from scanId on demand.
	 */
	public DataRecord scan;

	// Serialized state
	public boolean addinEnabled;
	public ScanStatus status;
	/**
	 * Timestamp of the applied scan result. A value of 0 means no scan, which also keeps getState
	 * from querying the database.
	 */
	public long scanId;
	public scan.model.ScanResult attachment;
	public boolean hasScanner;
	public int pendingCount;
	public int totalCount;
	public boolean sendLater;
	public boolean sendNow;
	public int dataCount;  
	public int errorCount;
	public MessageKind listener;

	public String value;
	public boolean scanning;
	public boolean sendingEnabled;
	public boolean busy;
	public boolean addinReady;
	public boolean addinStarted;
	public boolean statusChanged;
	public boolean manualInputEnabled;
	public int orientation;
	public int iconRes;
	
	/** Connection state of the add-in. */
	public enum AddinStatus {
		UNAVAILABLE, 
		READY, 
		NO_ADDIN, 
		ERROR;
	}

	/**
	 * Class constructor.
	 */
	public ViewState() {
		// Defaults; the parcel constructor runs this first and then overwrites the serialized
		// fields.
		this.addinEnabled = true;
		this.notification = ToolbarNotification.NONE;
		this.status = new ScanStatus(ScanState.READY, MessageCode.NONE);
		this.scanId = 0;
		this.scan = null;
		this.attachment = null;
		this.hasScanner = false;
		this.pendingCount = totalCount = 0;
		this.sendLater = this.sendNow = false;
		this.dataCount  = errorCount = 0;

		this.addinStarted = false;
		this.value = null;
		this.manualInputEnabled = false;
		// Taken from the app settings through the setter, so iconRes matches the orientation from
		// the start.
		this.setOrientation(settings.getOrientation());
		this.addinReady = false;
	}

	/** {@inheritDoc} */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the two keys that applySettings reads trigger a reload; null or empty keys are
		// ignored.
		if (!TextUtils.isEmpty(key) && (key.equals(BluescannerPreferences.MANUAL_INPUT_ENABLED_KEY) || key.equals(BluescannerPreferences.SCREEN_ORIENTATION_TYPE_KEY))) {
			applySettings(settings);
		}
	}

	public void applySettings(AppConfig config) {
		this.setOrientation(config.getOrientation());

		// The stored value wins; without one, the resource gives the default.
		this.manualInputEnabled =
				config.preferences.getBooleanOrResource(BluescannerPreferences.MANUAL_INPUT_ENABLED_KEY, R.bool.bluescanner_preferences_MANUAL_INPUT_ENABLED);
	}

	//***********************************************************************
	//
	// Parcelable
	//
	//***********************************************************************

	/** Parcelable.Creator  instance. */
	public static final Parcelable.Creator<ViewState> CREATOR = new Parcelable.Creator<ViewState>() {
		public ViewState createFromParcel(Parcel in) {
			return new ViewState(in);
		}
		public ViewState[] newArray(int size) {
			return new ViewState[size];
		}
	};

	/**
	 * Class constructor.
	 */
	private ViewState(Parcel input) {
		// this() supplies values for fields the parcel does not carry, such as notification and
		// addinStarted.
		this();

		// Field format (order is relevant)
		this.addinEnabled = (input.readByte() != 0);
		this.status = input.readParcelable(ScanStatus.class.getClassLoader());
		this.scanId = input.readLong();
		this.scan = null; // transient
		this.attachment = input.readParcelable(scan.model.ScanResult.class.getClassLoader());
		this.hasScanner = (input.readByte() != 0);
		this.pendingCount = input.readInt();
		this.totalCount = input.readInt();
		this.sendLater = (input.readByte() != 0);
		this.sendNow = (input.readByte() != 0);
		this.dataCount = input.readInt();
		this.errorCount = input.readInt();
		this.listener = AppUtils.readEnum(input, MessageKind.class);
		this.value = input.readString();
		this.scanning = (input.readByte() != 0);
		this.sendingEnabled = (input.readByte() != 0);
		this.manualInputEnabled = (input.readByte() != 0);
		// Goes through the setter, so iconRes is recomputed rather than carried in the parcel.
		this.setOrientation(input.readInt());
		this.addinReady = (input.readByte() != 0);
	}

	/** {@inheritDoc} */
	@Override
	public int describeContents() {
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public void writeToParcel(Parcel output, int flags) {
		output.writeByte((byte)(this.addinEnabled? 1 : 0));
		// Adding or moving a field here needs the same change at the same position in the parcel
		// constructor; otherwise every later field is read shifted.
		output.writeParcelable(this.status, flags);
		output.writeLong(this.scanId);
		output.writeParcelable(this.attachment, flags);
		output.writeByte((byte)(this.hasScanner? 1 : 0));
		output.writeInt(this.pendingCount);
		output.writeInt(this.totalCount);
		output.writeByte((byte)(this.sendLater? 1 : 0));
		output.writeByte((byte)(this.sendNow? 1 : 0));
		output.writeInt(this.dataCount);
		output.writeInt(this.errorCount);
		AppUtils.writeEnum(output, this.listener);
		output.writeString(this.value);
		output.writeByte((byte)(this.scanning? 1 : 0));
		output.writeByte((byte)(this.sendingEnabled? 1 : 0));
		output.writeByte((byte)(this.manualInputEnabled? 1 : 0));
		output.writeInt(this.orientation);
		output.writeByte((byte)(this.addinReady? 1 : 0));
	}

	//***********************************************************************
	//
	// Operations
	//
	//***********************************************************************

	/**
	 * Static method. Loads the {@link ViewState} from the specified Bundle.
	 */
	public static ViewState restoreState(Bundle savedInstanceState) {
		// Returns null when the bundle has no entry under the key that saveState uses.
		return savedInstanceState.getParcelable("FIELD_STATE");
	}

	/**
	 * Save state into Bundle.
	 */
	public void saveState(Bundle outState) {
		outState.putParcelable("FIELD_STATE", this);
	}

	/**
	 * Set state data.
	 * @param scanResult Source data state.
	 */
	public void applyScanResult(ScanResult scanResult) {
		if (scanResult != null) {
			// scanId takes the result's timestamp and the record is cleared, so getState reloads
			// the matching DataRecord by that time. A null result resets all three fields to
			// empty.
			this.scanId = (scanResult != null ? scanResult.timestamp : 0);
			this.scan = null;  // transient
			this.attachment = scanResult.result;
		} else {
			this.scanId = 0;
			this.scan = null;
			this.attachment = null;
		}
	}

	/**
	 * Set state data.
	 * @param record Source data record.
	 */
	public void setRecord(DataRecord record) {
		if (record != null) {
			// An error response on the record turns the status into SERVER_ERROR before the record
			// is kept.
			if (record.status == DataRecord.ResponseType.ERROR) {
				this.updateStatus(new ScanStatus(ScanState.SERVER_ERROR, MessageCode.NONE), null);
			}

			this.scan = record;
			// A fresh ParcelDataValue replaces the record's payload.
			this.scan.setPayload(new ParcelDataValue());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setVisible(boolean visible) {
		// The MessageHandler flags map onto other fields: visible goes into busy, error into
		// sendingEnabled, busy into scanning and connected into addinReady. isError, isBusy and
		// isConnected read the last three back.
		this.busy = visible;
	}

	/** {@inheritDoc} */
	@Override
	public void setError(boolean error) {
		this.sendingEnabled = error;
	}

	/** {@inheritDoc} */
	@Override
	public void setBusy(boolean busy) {
		this.scanning = busy;
	}

	/** {@inheritDoc} */
	@Override
	public void setMessageKind(MessageKind kind) {
		this.listener = kind;
	}

	/** {@inheritDoc} */
	@Override
	public void setMessage(String message) {
		this.value = message;
	}

	/** {@inheritDoc} */
	@Override
	public void setConnected(boolean connected) {
		this.addinReady = connected;
	}

	/**
	 * Describe current scan mode setting.
	 */
	public SpannableStringBuilder describeMode(InputSource source) {
		// Uses the activity field, which must be set before this is called.
		final String titleText = this.activity.getString(R.string.fragment_scan_view__edit_btScan_text);

		// Compose the description text
		String descriptionText = null;
		Context context = this.activity;
		AppConfig settings = AppConfig.getInstance();
		ScanDevice_UnitechPA700.getInstance();
		// Maps the scan device configured for the source to its label; unknown device types get
		// the invalid label.
		switch (settings.getScanDeviceType(source)) {
		case INTERNAL:
			descriptionText = context.getString(R.string.bluescanner_preferences_scan_device_entry_Internal);
			break;
		case HW_UNITECH_PA700:
			descriptionText = context.getString(R.string.bluescanner_preferences_scan_device_entry_HW_Unitech_PA700);
			break;
		case NONE:
			descriptionText = context.getString(R.string.bluescanner_preferences_scan_device_entry_None);
			break;
		default:
			descriptionText = context.getString(R.string.bluescanner_preferences_scan_device_entry_Invalid);
			break;
		}

		return AppUtils.buildTitledText(titleText, descriptionText, 0.6f);
	}

	/**
	 * Describe current connection status.
	 * @return The connect status.
	 */
	public AddinStatus getAddinStatus() {
		AddinStatus result = AddinStatus.UNAVAILABLE;

		// Unless the add-in is enabled and a connection is in use, the result is UNAVAILABLE
		// whatever the status.
		boolean active = (this.addinEnabled && this.settings.isUseConnection());
		if (!active) {
			result = AddinStatus.UNAVAILABLE;
		} else {
			// States other than the three listed leave the result at UNAVAILABLE.
			switch(this.status.getState()) {
			case READY:
				result = AddinStatus.READY;
				break;
			case ADDIN_ERROR:
				// Both error states also clear a READY toolbar notification, so this getter can
				// change notification as a side effect.
				result = AddinStatus.ERROR;
				if (this.notification == ToolbarNotification.READY) {
					this.notification = ToolbarNotification.NONE;
				}
				break;
			case SERVER_ERROR:
				result = AddinStatus.NO_ADDIN;
				if (this.notification == ToolbarNotification.READY) {
					this.notification = ToolbarNotification.NONE;
				}
				break;
			}
		}
		
		return result;
	}

	/**
	 * Check if the image resource specified by <var>sourceType</var> can be sent.
	 * @param sourceType The source type.
	 * @return {@code true} if the source should be sent.
	 */
	public boolean isSendable(InputSource sourceType) {
		boolean result = false;
		// Only the internal scanner and the PA700 hardware make a source sendable; NONE and any
		// other type do not.
		switch (settings.getScanDeviceType(sourceType)) {
		case INTERNAL:
		case HW_UNITECH_PA700:
			result = true;
			break;
		case NONE:
		default:
			result = false;
			break;
		}

		return result;
	}

	public void refresh() {
		HistoryState status = null;
		StdIOServiceManager service = null;
		try {
			status = ConnectionManager.getInstance().getHistoryState();
			service = status.getHost();
			ScanStatus scannerStatus = service.getLastStatus();
			// Counters are copied under these field names: hasScanner from the unsent-limit flag,
			// pendingCount from the sent count, dataCount from the override count and errorCount
			// from the history count.
			this.hasScanner = status.isUnsentLimitReached();
			this.pendingCount = status.getSentCount();
			// Counts unsent entries plus one while the history state is active; for example, 3
			// unsent entries with active set gives 4.
			this.totalCount = status.getUnsentData().size() + (status.active ? 1 : 0);
			this.dataCount = status.getOverrideCount();
			this.errorCount = status.getHistoryCount();
			// The status is updated only when the service reports one, but the counters above are
			// set either way.
			if (scannerStatus != null) {
				this.updateStatus(scannerStatus, service.getDeviceState());
			}
		} catch (ConnectionException e) {
			// A ConnectionException from any step becomes SERVER_ERROR with NO_SERVICE; counters
			// assigned before the failure keep their new values.
			this.updateStatus(new ScanStatus(ScanState.SERVER_ERROR, MessageCode.NO_SERVICE), null);
			LOG.info("Internal Error: %s", e, e.getLocalizedMessage());
		}
	}

	/**
	 * Set state data.
	 * @param deviceStatus Updates the {@link ScanStatus status}.
	 */
	public final void updateStatus(ScanStatus deviceStatus, ConnectionState connectionState) {
		ScanState deviceState = deviceStatus.getState();
		MessageCode messageCode = deviceStatus.getMessageCode();
		ScanState state = deviceState;
		// Only OFFICE mode rewrites the incoming state; WIRELESS and other modes pass it through
		// unchanged.
		switch (settings.getAppMode()) {
		case OFFICE:
			// addinStarted remembers the last STARTED or ERROR connection state; a null or other
			// state leaves it as it was.
			if (connectionState == ConnectionState.STARTED) {
				this.addinStarted = true;
			} else if (connectionState == ConnectionState.ERROR) {
				this.addinStarted = false;
			}
			// A server error becomes an add-in error only once the add-in has started; otherwise
			// it stays SERVER_ERROR.
			if (deviceState == ScanState.SERVER_ERROR) {
				if (this.addinStarted) {
					state = ScanState.ADDIN_ERROR;
					messageCode = MessageCode.ERR_NO_ADDIN_CONNECTION;
				}
			} else if ((this.totalCount > 0) && !(this.settings.isAutoConnect() && (this.errorCount == 0))) {
				state = ScanState.ADDIN_ERROR;
				messageCode = MessageCode.ERR_NO_ADDIN_CONNECTION;
			}

			// Filter/adjust the status
			break;

		case WIRELESS:
		default:
			break;
		}

		// Keep the original exception for display
		ScanStatus tempStatus;
		// The new status keeps the device's error if there is one, otherwise its exception.
		if (deviceStatus.getError() != null) {
			tempStatus = new ScanStatus(state, messageCode, deviceStatus.getError());
		} else {
			tempStatus = new ScanStatus(state, messageCode, deviceStatus.getException());
		}

		// statusChanged compares only the states, before the copy, and the existing status object
		// is updated in place rather than replaced.
		this.statusChanged = (tempStatus.getState() != this.status.getState());
		this.status.copyFrom(tempStatus);
	}

	/**
	 * Check if a delivery response should be displayed to the user.
	 * @param type The record response type.
	 * @return {@code true} if the response should be displayed.
	 */
	public boolean shouldShowResponse(DataRecord.ResponseType type) {
		AppConfig settings = this.settings;
		switch (settings.getAppMode()) {
		case OFFICE:
			// In office mode the prompt setting decides: ON_ERROR shows only error or null types,
			// NEVER shows nothing, and ALWAYS or an unknown mode shows everything.
			switch (AppConfig.parsePromptMode(settings.getShowResponseMode())) {
			case ON_ERROR:
				if ((type == null) || (type == DataRecord.ResponseType.ERROR)) {
					return true;
				} else {
					return false;
				}
			case NEVER:
				return false;
			case ALWAYS:
			default:
				return true;
			}

		case WIRELESS:
		default:
			// In other modes the response is shown only when the show-response preference,
			// defaulting to its resource, is on and the connection is active.
			if (!settings.preferences.getBooleanOrResource(BluescannerPreferences.SHOW_RESPONSE_KEY, R.bool.bluescanner_preferences_SHOW_RESPONSE) ||
					!settings.isConnectionActive()) {
				return false; 
			} else {
				return true;
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean isConnected() {
		return this.addinReady;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isBusy() {
		return this.scanning;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isError() {
		return this.sendingEnabled;
	}

	//***********************************************************************
	//
	// Getters and Setters
	//
	//***********************************************************************

	/**
	 * Setter.
	 * @param sendLater the sendLater to set
	 */
	public void setSendLater(boolean sendLater) {
		this.sendLater = sendLater;
	}

	/**
	 * Setter.
	 * @param sendNow the sendNow to set
	 */
	public void setSendNow(boolean sendNow) {
		this.sendNow = sendNow;
	}

	/**
	 * Getter.
	 * @return Either the {@link DataRecord scan} (if a result has been restored).
	 */
	@Override
	public DataRecord getState() {
		// Lazy reload: a missing record with a non-zero scanId is looked up by scan time. A
		// database failure is logged and the record stays null.
		if ((this.scan == null) && (this.scanId != 0)) {
			try {
				this.scan = new RecordManager(this.settings.getDatabase()).findByScanTime(this.scanId);
			} catch (Exception e) {
				LOG.info("DB-Error: %s", e, e.getLocalizedMessage());
			}
		}

		return this.scan;
	}

	/** {@inheritDoc} */
	@Override
	public MessageKind getMessageKind() {
		return this.listener;
	}

	/** {@inheritDoc} */
	@Override
	public String getMessage() {
		return this.value;
	}

	/**
	 * Getter.
	 * @return the status
	 */
	@Override
	public ScanStatus getStatus() {
		return status;
	}

	/**
	 * Setter.
	 * @param orientation the orientation
	 */
	public final void setOrientation(int orientation) {
		this.orientation = orientation;
		// Unspecified and unknown values show the rotation icon; portrait and landscape values,
		// including their reverse forms, show the matching lock icon.
		switch (this.orientation) {
		case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
			this.iconRes = R.drawable.ic_toolbar_screen_rotation_24dp;
			break;
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
			this.iconRes = R.drawable.ic_toolbar_screen_lock_portrait_24dp;
			break;
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
			this.iconRes = R.drawable.ic_toolbar_screen_lock_landscape_24dp;
			break;
		default:
			this.iconRes = R.drawable.ic_toolbar_screen_rotation_24dp;
		}
	}

}
