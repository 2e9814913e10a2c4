/*
 * Bundles a scan's text, optional extra text, format and optional thumbnail image, and moves them
 * through a Parcel. writeToParcel and the Parcel constructor must handle the four fields in the
 * same order, and CREATOR calls that constructor. getFormatName turns the format into its
 * localized display name.
 */
package scan.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents a scanner result with its format, an optional image and optional extra data.
 */
public class ScanResult implements Parcelable
{
    /**
     * Mandatory scanner result data.
     */
    public TextValue scanData;

    /**
     * Extra data results. May be {@code null}.
     */
    public TextValue extraData;

    /**
     * Format of the scanner result.
     */
    public BarcodeFormat format;

    /**
     * Scanner result image. May be {@code null}.
     */
    public ScanImage image;

    /** Creates a new ScanResult with the specified {@code scanData}, {@code format} and {@code image}.
     *  Note that extra data must be set separately.
     * @param scanData  Mandatory scanner result data.
     * @param format    Format of the scanner result.
     * @param image     Scanner result image. May be {@code null}.
     */
    public ScanResult(TextValue scanData, BarcodeFormat format, ScanImage image)
    {
        // Initialize fields
        this.scanData = scanData;
        // extraData is always null after this constructor, and callers fill it in afterwards.
        this.extraData = null;
        this.format = format;
        this.image = image;
    }

    /**
     * Returns the format name.
     *
     * @param context The context to be used.
     * @return The format name.
     */
    public String getFormatName(Context context) {
        // A null format falls back to the FORMAT_UNKNOWN name instead of failing.
        return format != null
                ? context.getString(format.resId)
                : context.getString(BarcodeFormat.FORMAT_UNKNOWN.resId);
    }

    public String toString()
    {
        // Fields print through their toString forms, and null fields print as "null"; the labels
        // are fixed text.
        return "{ " +
                "m_scanResultData: \"" + scanData + "\", " +
                "m_scanResultExtraData: \"" + extraData + "\", " +
                "m_eScanResultFormat: \"" + format + "\", " +
                "m_scanResultImage: \"" + image + "\", " +
                "}";
    }


    // ---------------------------------------------------------------------
    // --- [Parcelable] ----------------------------------------------------
    // ---------------------------------------------------------------------

    /** {@inheritDoc} */
    public int describeContents()
    {
        return 0;
    }

    /** {@inheritDoc} */
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order is scanData, extraData, format, image. Null Parcelables are written as a
        // marker and read back as null.
        dest.writeParcelable(this.scanData, flags);
        dest.writeParcelable(this.extraData, flags);
        // The enum goes through Java serialization, which records its constant name, unlike
        // BarcodeFormat's own ordinal-based parcel form.
        dest.writeSerializable(this.format);
        dest.writeParcelable(this.image, flags);
    }

    /** Creates a new {@code ScanResult} from the given {@code source}.
     * @param source    Parcelable object that is created from. */
    public ScanResult(Parcel source)
    {
        // Each class loader comes from the field's type, so the framework can find TextValue and
        // ScanImage when unparceling.
        this.scanData = source.readParcelable(TextValue.class.getClassLoader());
        this.extraData = source.readParcelable(TextValue.class.getClassLoader());
        // readSerializable returns Object, hence the cast; a null format written above reads back
        // as null.
        this.format = (BarcodeFormat) source.readSerializable();
        this.image = source.readParcelable(ScanImage.class.getClassLoader());
    }

    public static final Creator<ScanResult> CREATOR = new Creator<ScanResult>()
    {
        public ScanResult createFromParcel(Parcel source)
        {
            return new ScanResult(source);
        }

        public ScanResult[] newArray(int size)
        {
            return new ScanResult[size];
        }
    };
}
