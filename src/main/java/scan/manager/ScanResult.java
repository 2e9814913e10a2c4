/*
 * Result of one scan or form submission, passed between components as a Parcelable. It holds the
 * input form type, the real source, the data value with its charset, a summary, a timestamp and
 * the underlying model result. The create factories turn a model result into an instance and wrap
 * the scanned text in the configured prefix and suffix. createFormInput and copy build FormInput
 * results for submitted form data. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so the two must change together.
 */
package scan.manager;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.common.AppUtils;
import app.config.AppConfig;
import app.log.Logger;


import com.milerio.android.bluescanner.full.R;

import java.util.List;
import java.util.Locale;

/**
 * Result of a scan operation, passed via parcels.
 */
public class ScanResult implements Parcelable {
	static {
		// touches ScanManager so that its static members get initialized
		Logger log = ScanManager.LOG;
	}

	public ScanResult() {
	}

    /**
     * Field initializers run after this(), so every field read here replaces its default.
     */
    private ScanResult(Parcel in) {
        this();
        inputType = AppUtils.readEnum(in, AppConfig.InputSource.class);
        sourceType = AppUtils.readEnum(in, ScanManager.ScanSource.class);
        // The class loader of each nested type is passed so readParcelable can locate its CREATOR.
        dataValue = in.readParcelable(ParcelDataValue.class.getClassLoader());
        summary = in.readString();
        timestamp = in.readLong();
        result = in.readParcelable(scan.model.ScanResult.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
        // The order must match the parcel constructor: enums, data value, summary, timestamp,
        // model result.
        AppUtils.writeEnum(out, inputType);
        AppUtils.writeEnum(out, sourceType);
        out.writeParcelable(dataValue, flags);
        out.writeString(summary);
        out.writeLong(timestamp);
        out.writeParcelable(result, flags);
	}

	/** Input Type identifying the Input Form data source. */
	public AppConfig.InputSource inputType = AppConfig.InputSource.Invalid;

	/** Scan Type of the backend, identifying the real data source. */
	public ScanManager.ScanSource sourceType = ScanManager.ScanSource.INVALID;

	/** Data Value wrapper including character encoding. */
	public ParcelDataValue dataValue = new ParcelDataValue();

	/** The summary contains a scan description. */
	public String summary = null;

	/** The time the scan data was received. */
	public long timestamp = 0L;

	/** Scan data optionally including scan type etc. */
	public scan.model.ScanResult result = null;

	// ================================================================================

    public ScanResult(AppConfig.InputSource inputType) {
        this();
        this.inputType = inputType;
    }

    /**
     * Only the first list element is used. The result is null when the list is empty or the first
     * element or its scanData is null.
     */
    public static ScanResult create(AppConfig.InputSource inputType, List<scan.model.ScanResult> results) {
        ScanResult target = null;

        boolean isValid = (results.size() > 0 && results.get(0) != null && results.get(0).scanData != null);
		if (isValid) {
			AppConfig config = AppConfig.getInstance();
			target = new ScanResult(inputType);
			// This overload always marks the source as INTERNAL; the other overload takes it from
			// the caller.
			target.sourceType = ScanManager.ScanSource.INTERNAL;

			// Apply Pre-/Suffix
			final String prefix = app.core.main.config.AppUtils.escapeText(config.getPrefix());
			final String suffix = app.core.main.config.AppUtils.escapeText(config.getSuffix());

			ParcelDataValue dataValue = new ParcelDataValue(results.get(0).scanData);
			// Turning null into "" lets wrapValue still produce prefix plus suffix; a null value
			// would stay null.
			if (dataValue.value == null) {
				dataValue.value = "";
			}
			dataValue.wrapValue(prefix, suffix);
			target.dataValue = dataValue;
			target.timestamp = System.currentTimeMillis();
			target.result = results.get(0);
		}
        return target;
    }

    /**
     * Same as the list form, but for a single result and a caller-supplied source. A null result
     * or scanData returns null.
     */
    public static ScanResult create(AppConfig.InputSource inputType, ScanManager.ScanSource sourceType,
									scan.model.ScanResult result) {
        ScanResult target = null;

        boolean isValid = (result != null && result.scanData != null);
		if (isValid) {
			AppConfig config = AppConfig.getInstance();
			target = new ScanResult(inputType);
			target.sourceType = sourceType;

			// Apply Pre-/Suffix
			final String prefix = app.core.main.config.AppUtils.escapeText(config.getPrefix());
			final String suffix = app.core.main.config.AppUtils.escapeText(config.getSuffix());

			ParcelDataValue dataValue = new ParcelDataValue(result.scanData);
			if (dataValue.value == null) {
				dataValue.value = "";
			}
			dataValue.wrapValue(prefix, suffix);
			target.dataValue = dataValue;
			target.timestamp = System.currentTimeMillis();
			target.result = result;
		}
        return target;
    }

    /**
     * Stores the given dataValue by reference. An empty summary is replaced by a localized "no
     * data" text.
     */
    public static ScanResult createFormInput(Context context, ParcelDataValue dataValue,
                                             String summary, long utcTimeStamp) {

        ScanResult scanResult = new ScanResult(AppConfig.InputSource.FormInput);
        scanResult.timestamp = utcTimeStamp;
        scanResult.dataValue = dataValue;
        if (!TextUtils.isEmpty(summary)) {
            scanResult.summary = summary;
        } else {
            scanResult.summary = context.getString(R.string.inputform_submitSummary_noData);
        }

        return scanResult;
    }

    public static ScanResult copy(Context context, ScanResult scanResult) {
        // The summary falls back to the raw data text. If both are empty, createFormInput supplies
        // the "no data" string.
        String scanDataText  = scanResult.summary;
        if(TextUtils.isEmpty(scanDataText)) {
            scanDataText = scanResult.dataValue.value;
        }

        ScanResult newScanResult = createFormInput(context, scanResult.dataValue,
                scanDataText, scanResult.timestamp);

        // Restores the original input type and source, which createFormInput had set to FormInput
        // and left unset.
        newScanResult.inputType  = scanResult.inputType;
		newScanResult.sourceType  = scanResult.sourceType;
        if (scanResult.result != null) {
            // The model result is shared, not duplicated. Setting its scanData also changes what
            // scanResult.result holds.
            newScanResult.result = scanResult.result;
            newScanResult.result.scanData = scanResult.dataValue;
        }

        return newScanResult;
    }

    // ================================================================================

	public String getSummary() {
		return summary;
	}

	/**
	 * Returns "" when there is no model result or no format.
	 */
	public String getCodeTypeName() {
		String result = "";
		if ( this.result != null && this.result.format != null ) {
			result = this.result.format.name();
		}
		return result;
	}

	public AppConfig.InputSource getInputType() {
		return inputType;
	}

	@Override
	public String toString() {
        String codeTypeName = "";
        if(result != null && result.format != null)
            codeTypeName = result.format.name();

		// From here on, the local result hides the field of the same name, which is why
		// codeTypeName is computed first.
		final String result = new StringBuilder()

            .append( String.format( Locale.getDefault(), "ID = %s\n", this.inputType ))
				.append( String.format( Locale.getDefault(), "TYPE = %s\n", this.sourceType ))
                .append( String.format( Locale.getDefault(), "DATA = %s\n", this.dataValue.value ))
                .append( String.format( Locale.getDefault(), "TIME SCAN = %1$tF %1$tH:%1$tM:%1$tS.%1$tN\n", this.timestamp ))
				.append( String.format( Locale.getDefault(), "INFO = %s\n", codeTypeName ))


				.toString();

		return result;
	}

	// ================================================================================

	public static final Parcelable.Creator<ScanResult> CREATOR = new Parcelable.Creator<ScanResult>() {
		// Lets readParcelable and Bundle.getParcelable rebuild instances through the private
		// parcel constructor.
		public ScanResult createFromParcel(Parcel in) {
			return new ScanResult(in);
		}

		public ScanResult[] newArray(int size) {
			return new ScanResult[size];
		}
	};
}
