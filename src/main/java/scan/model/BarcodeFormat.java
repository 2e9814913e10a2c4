/*
 * Lists the scan result formats, each tied to the string resource of its display name. Instances
 * cross Parcel boundaries as their ordinal: writeToParcel writes the position and CREATOR looks it
 * up again in values().
 */
package scan.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.android.bluescanner.full.R;

/**
 * Scannable formats, each with the string resource of its display name.
 */
public enum BarcodeFormat implements Parcelable
{

    /** OCR Capture */
    FORMAT_OCR (R.string.scanwrapper_scanresultformat_ocr),

    /** Near Field Communication */
    FORMAT_NFC (R.string.scanwrapper_scanresultformat_nfc),

    /** Unknown format */
    FORMAT_UNKNOWN (R.string.scanwrapper_scanresultformat_unknown),

    /**
     * Declaration order fixes the ordinals used by parceling, so reordering or inserting constants
     * changes which value an integer maps to. FORMAT_AZTEC is ordinal 3.
     */
    FORMAT_AZTEC (R.string.scanwrapper_scanresultformat_aztec),
    FORMAT_CODABAR (R.string.scanwrapper_scanresultformat_codabar),
    FORMAT_CODE_128 (R.string.scanwrapper_scanresultformat_code_128),
    FORMAT_CODE_39 (R.string.scanwrapper_scanresultformat_code_39),
    FORMAT_CODE_93 (R.string.scanwrapper_scanresultformat_code_93),
    FORMAT_DATA_MATRIX (R.string.scanwrapper_scanresultformat_data_matrix),
    FORMAT_EAN_13 (R.string.scanwrapper_scanresultformat_ean_13),
    FORMAT_EAN_8 (R.string.scanwrapper_scanresultformat_ean_8),
    FORMAT_ITF (R.string.scanwrapper_scanresultformat_itf),
    FORMAT_PDF417 (R.string.scanwrapper_scanresultformat_pdf417),
    FORMAT_QR_CODE (R.string.scanwrapper_scanresultformat_qr_code),
    FORMAT_UPC_A (R.string.scanwrapper_scanresultformat_upc_a),
    FORMAT_UPC_E (R.string.scanwrapper_scanresultformat_upc_e),
    FORMAT_RSS_14 (R.string.scanwrapper_scanresultformat_rss_14),
    FORMAT_RSS_EXPANDED (R.string.scanwrapper_scanresultformat_rss_expanded),
    FORMAT_UPC_EAN_EXTENSION (R.string.scanwrapper_scanresultformat_upc_ean_extension),
    FORMAT_MAXICODE (R.string.scanwrapper_scanresultformat_maxicode);

    /**
     * String resource id of the display name, which ScanResult.getFormatName passes to
     * Context.getString.
     */
    public int resId;

    BarcodeFormat (int id) {
        this.resId = id;
    }

    // -----------------------------------------------------------------------
    // --- [Parcelable] ------------------------------------------------------
    // -----------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public int describeContents()
    {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Only the ordinal is written, for example 2 for FORMAT_UNKNOWN.
        dest.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<BarcodeFormat> CREATOR = new Parcelable.Creator<BarcodeFormat> ()
    {
        public BarcodeFormat createFromParcel(Parcel source)
        {
            // An integer outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException.
            return BarcodeFormat.values()[source.readInt()];
        }

        // Required by Parcelable.Creator for typed arrays; every slot starts as null.
        public BarcodeFormat[] newArray(int size)
        {
            return new BarcodeFormat[size];
        }
    };
}
