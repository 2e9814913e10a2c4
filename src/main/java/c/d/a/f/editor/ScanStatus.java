package c.d.a.f.editor;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.common.AppUtils;
import app.connection.ConnectionType;
import app.stdio.platform.ResultStatus;
import app.stdio.provider.AdapterState;
import device.error.ApiException;
import device.error.DataSourceException;
import device.error.StatusException;

import com.milerio.android.bluescanner.full.R;

import java.util.Locale;

public class ScanStatus implements Parcelable {

	/** Representation of the operating state of the scanner object. */
	public enum ScanState {
		READY, SERVER_ERROR, ADDIN_ERROR
	}

	public enum MessageCode {
		/**
		 * NONE has resId 0, which getDisplayText treats as an empty string instead of a resource
		 * lookup.
		 */
		NONE(0),
		INITIALIZING(R.string.fragment_scan_view__edit_tvStateMsg_text_init),
		NO_SERVICE(R.string.fragment_scan_view__edit_tvStateMsg_text_no_Service),
		BLUETOOTH_DEVICE_NOT_PAIRED(R.string.stdio_service_error__bluetooth_device_not_paired),
		BLUETOOTH_ADAPTER_DISABLED(R.string.stdio_service_error__bluetooth_adapter_disabled),
		NETWORK_ADAPTER_DISABLED(R.string.stdio_service_error__network_adapter_disabled),
		OTHER_ADAPTER_DISABLED(R.string.stdio_service_error__other_adapter_disabled),
		ERR_NOT_CONFIGURED(R.string.stdio_service_error__not_configured_correctly),
		ERR_NOT_STARTED(R.string.stdio_service_error__device_not_started),
		ERR_NO_CLIENT(R.string.stdio_service_error__no_client),
		ERR_NO_ADDIN_CONNECTION(R.string.stdio_service_error__not_connected_to_addin),
		ERR_OPEN_FAILED(R.string.stdio_service_error__cannot_open_connection),
		ERR_READ_FAILED(R.string.stdio_service_error__cannot_read_data),
		ERR_WRITE_FAILED(R.string.stdio_service_error__cannot_send_data),
		TOO_MANY_WRITE_ERRORS(R.string.stdio_service_error__too_many_write_errors),
		RESPONSE_TIMEOUT_EXPIRED(R.string.stdio_service_error__timeout),
		INFO_CLIENT_DISCONNECTED(R.string.stdio_service_error__client_disconnected),
		INFO_CLIENT_CONNECTED(R.string.stdio_service_info__client_connected),
		INFO_CONNECTION_ESTABLISHED(R.string.stdio_service_info__connection_established),
		INFO_CONNECTION_FAILED(R.string.stdio_service_info__connection_failed);

		public int resId;

		private MessageCode(int resId) {
			this.resId = resId;
		}

	}

	/* START of status properties (syncing is assured at the appropriate methods of this class. */

	/** The service/scanner state. */
	public ScanState state;
	/** The message code. */
	public MessageCode messageCode;
	/** May carry an exception that had happened. */
	public Exception exception;
	/** May carry the current error state. */
	public ResultStatus error;

	/** END of status properties. */

	/**
	 * Creates a status holder, that is directly initialized to "default value".
	 * 
	 * @see #copyFrom(ScanStatus) to set the content to sync with the services scanner state, instead of the default.
	 */
	public ScanStatus() {
		state = ScanState.READY;
		messageCode = MessageCode.NONE;
		exception = null;
		error = null;
	}

	/** Creates a status holder with the given content. */
	public ScanStatus(ScanState state, MessageCode messageCode) {
		this.state = state;
		this.messageCode = messageCode;
		this.exception = null;
		this.error = null;
	}

	/** Creates a status holder with the given content. */
	public ScanStatus(ScanState state, MessageCode messageCode, Exception exception) {
		this.state = state;
		this.messageCode = messageCode;
		this.exception = exception;
		this.error = null;
	}

	/** Creates a status holder with the given content. */
	public ScanStatus(ScanState state, MessageCode messageCode, ApiException exception) {
		this.state = state;
		this.messageCode = messageCode;
		this.exception = null;
		// The ApiException is wrapped into an error status, so exception stays null and
		// getErrorMessage reads causeMessage.
		this.error = new ResultStatus(new DataSourceException(exception));
	}

	/** Creates a status holder with the given content. */
	public ScanStatus(ScanState state, MessageCode messageCode, ResultStatus error) {
		this.state = state;
		this.messageCode = messageCode;
		this.exception = null;
		this.error = error;
	}

	/**
	 * Copies the content from the other status to this one.
	 * 
	 * @param other the other status for this to copy from.
	 */
	public void copyFrom(ScanStatus other) {
		// Each field is read through its own synchronized getter, so the four values can come from
		// different moments if the source changes in between.
		this.state = other.getState();
		this.messageCode = other.getMessageCode();
		this.exception = other.getException();
		this.error = other.getError();
	}

	public synchronized ResultStatus getError() {
		return this.error;
	}

	/**
	 * Provides the error message, if any, from a given exception or error status.
	 * 
	 * @return some string or <code>null</code>
	 */
	public synchronized String getErrorMessage() {
		String errorMessage = null;
		// The error status message takes precedence over the exception message.
		if (this.error != null) {
			errorMessage = this.error.causeMessage;
		} else if (this.exception != null) {
			errorMessage = this.exception.getLocalizedMessage();
		}
		return errorMessage;
	}

	/** Gets the content of the contained exception (if any). */
	public synchronized Exception getException() {
		return this.exception;
	}

	/** Gets the current message code. */
	public synchronized MessageCode getMessageCode() {
		return this.messageCode;
	}

	/** Returns the current scanner state. */
	public synchronized ScanState getState() {
		return this.state;
	}

	/* ========== From here getters etc without writing access to the imported status object! ========== */

	/**
	 * @return {@code true} if the service shows no error state. Does nor necessarily mean that the service is
	 *         operational/ready!
	 */
	public synchronized boolean isReady() {
		// A status with no error, or with an error whose adapter state is null or READY, counts as
		// ready.
		boolean ready = true;
		if (this.error != null) {
			final AdapterState status = this.error.getStatus();
			// NOT ready if we cannot proceed depending on the current state.
			ready = (status == null) || (status == AdapterState.READY);
		}
		return ready;
	}

	/**
	 * FOR DEBUGGING USE ONLY - RESTRICT ACCESS TO THIS STATE USE TO {@link #toString()}
	 */
	@Override
	public synchronized String toString() {
		return new StringBuilder().append(String.format(Locale.getDefault(), "STATE = %s\n", this.state))
				.append(String.format(Locale.getDefault(), "MSG   = %s\n", this.messageCode))
				.append(String.format(Locale.getDefault(), "EXC   = %s\n", this.exception == null ? null : this.exception.getLocalizedMessage()))
				.append(String.format(Locale.getDefault(), "ERROR = %s\n", this.error != null ? this.error.message : null)).toString();
	}

	/**
	 * Create a text that represents the current state of the service.
	 * 
	 * @param context the context to resolve error text, eventually.
	 * @param addHtmlLineBreak separate the message and the error text with "&lt;br&gt;" instead of a newline.
	 * @param addError drop "not started" codes and let the error code take the place of an empty message.
	 */
	public synchronized String getDisplayText(Context context, boolean addHtmlLineBreak, boolean addError) {
		MessageCode msgCode = this.messageCode;
		// build/resolve next error message
		MessageCode addMsgCode = MessageCode.NONE;
		if (this.error != null) {
			/*
			 * Map an API or adapter error to an additional message code.
			 */
			ResultStatus errorStatus = error;
			int resultCode = errorStatus.resultCode;
			DataSourceException.ErrorSource source = null;
			// A zero category means the low byte is taken directly as a ResultSource ordinal; for
			// example, 0x0002 selects the third constant.
			int category = StatusException.extractCategory(resultCode);
			if (category == 0) {
				// without a category, the low byte selects the result source directly
				source = DataSourceException.ErrorSource.values()[resultCode & 0xff];
			} else {
				// Bits 8 to 11 pick the source: 0x1nn is API, 0x2nn is adapter, 0x3nn is data
				// source. Any other value leaves source null.
				switch (resultCode & 0xf00) {
				case 0x100:
					source = DataSourceException.ErrorSource.API_ERROR;
					break;
				case 0x200:
					source = DataSourceException.ErrorSource.ADAPTER_ERROR;
					break;
				case 0x300:
					source = DataSourceException.ErrorSource.DATASOURCE_ERROR;
					break;
				}
			}
			// The switch fails with a NullPointerException when source is null, and any source
			// that is not API or adapter adds no code.
			switch (source) {
			case API_ERROR:
				ApiException.ApiStatus apiStatus = null;
				// The low byte is an ApiStatus ordinal only under 0x100; for example, 0x103
				// selects the fourth constant. Otherwise apiStatus stays null and the switch below
				// throws.
				if ((errorStatus.resultCode & 0xf00) == 0x100) {
					apiStatus = ApiException.ApiStatus.values()[resultCode & 0xff /* = code */];
				}
				switch (apiStatus) {
				// A service that is not connected and a device that is not started both map to
				// ERR_NOT_STARTED, so addError drops both.
				case SERVICE_NOT_CONNECTED:
					addMsgCode = MessageCode.ERR_NOT_STARTED;
					break;
				case DEVICE_NOT_STARTED:
					addMsgCode = MessageCode.ERR_NOT_STARTED;
					break;
				case DEVICE_NOT_CONFIGURED:
					addMsgCode = MessageCode.ERR_NOT_CONFIGURED;
					break;
				case NO_CLIENT_CONNECTED:
					addMsgCode = MessageCode.ERR_NO_CLIENT;
					break;
				default:
					addMsgCode = MessageCode.NONE;
				}
				break;
			case ADAPTER_ERROR:
				switch (this.error.getStatus()) {
				case READY:
					// A READY adapter adds no extra message code.
					addMsgCode = MessageCode.NONE;
					break;
				case BT_DEVICE_NOT_PAIRED:
				case BT_DEVICE_NOT_FOUND:
					addMsgCode = MessageCode.BLUETOOTH_DEVICE_NOT_PAIRED;
					break;
				default: {
					// Only adapter errors that are not READY or Bluetooth pairing errors look at
					// the connection type, so the disabled-adapter text matches the transport.
					ConnectionType type = StdIOServiceManager.getInstance().getDeviceType();
					if (type != null) {
						/*
						 * Map the disabled adapter to a message code by connection type.
						 */
						switch (type) {
						case BLUETOOTH_CLIENT:
						case BLUETOOTH_SERVER:
							addMsgCode = MessageCode.BLUETOOTH_ADAPTER_DISABLED;
							break;
						case HTTP_CLIENT:
						case TCP_CLIENT:
						case TCP_SERVER:
						case UDP_CLIENT:
						case UDP_SERVER:
						case WEBSOCKET_CLIENT:
						case WEBSOCKET_SERVER:
							addMsgCode = MessageCode.NETWORK_ADAPTER_DISABLED;
							break;
						default:
							addMsgCode = MessageCode.OTHER_ADAPTER_DISABLED;
						}
					} else {
						addMsgCode = MessageCode.OTHER_ADAPTER_DISABLED;
					}
					break;
				}
				}
				break;
			}
		}

		// With addError set, "not started" is removed from both codes. The error code then moves
		// into an empty message, so it is shown once, as the message.
		if (addError) {
			// make distinct error and message
			if (msgCode == MessageCode.ERR_NOT_STARTED) {
				msgCode = MessageCode.NONE;
			}
			if (addMsgCode == MessageCode.ERR_NOT_STARTED) {
				addMsgCode = MessageCode.NONE;
			}

			if (msgCode == MessageCode.NONE) {
				msgCode = addMsgCode;
				addMsgCode = MessageCode.NONE;
			}
		}
		
		String nextMessage = (msgCode.resId != 0 ? context.getString(msgCode.resId) : "");
		// The second line is only added when it differs from the message, so the same text never
		// appears twice.
		if ((addMsgCode != MessageCode.NONE) && (addMsgCode != msgCode)) {
			// add error info msg if given (and not already shown in message itself)

			nextMessage += (addHtmlLineBreak ? "<br>" : "\n") + (addMsgCode.resId != 0 ? context.getString(addMsgCode.resId) : "");
		}
		return nextMessage;
	}

	/*
	 * === Parcelable ===
	 */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel destination, int flags) {
		// The write order must match the read order in the parcel constructor.
		AppUtils.writeEnum(destination, this.state);
		AppUtils.writeEnum(destination, this.messageCode);
		destination.writeSerializable(this.exception);
		destination.writeParcelable(this.error, flags);
	}

	/** Creates/restores a status object from a parcel. */
	private ScanStatus(Parcel source) {
		// The defaults are overwritten by the reads that follow.
		this.state = ScanState.READY;
		this.messageCode = MessageCode.NONE;
		this.exception = null;
		this.error = null;
		this.state = AppUtils.readEnum(source, ScanState.class);
		this.messageCode = AppUtils.readEnum(source, MessageCode.class);
		this.exception = (Exception) source.readSerializable();
		this.error = source.readParcelable(ResultStatus.class.getClassLoader());
	}

	/** Creates status objects from parcels. */
	public static final Parcelable.Creator<ScanStatus> CREATOR = new Parcelable.Creator<ScanStatus>() {

		@Override
		public ScanStatus createFromParcel(Parcel source) {
			return new ScanStatus(source);
		}

		@Override
		public ScanStatus[] newArray(int size) {
			return new ScanStatus[size];
		}
	};
}
