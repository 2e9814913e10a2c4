/*
 * Each constant crosses a Parcel as its name string: writeToParcel writes name(), and the CREATOR
 * reads it back with valueOf.
 */
package barcode;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The symbologies the camera scanner decodes (the zxing format names), passed between the scanner
 * and its capture screen in intent extras.
 */
public enum BarcodeType implements Parcelable {
    AZTEC,
    CODABAR,
    CODE_39,
    CODE_93,
    CODE_128,
    DATA_MATRIX,
    EAN_8,
    EAN_13,
    ITF,
    MAXICODE,
    PDF_417,
    QR_CODE,
    RSS_14,
    RSS_EXPANDED,
    UPC_A,
    UPC_E,
    UPC_EAN_EXTENSION;

    public static final Creator<BarcodeType> CREATOR = new Creator<BarcodeType>() {
        @Override
        public BarcodeType createFromParcel(Parcel in) {
            // valueOf throws IllegalArgumentException for a name that is not a constant, so both
            // sides must know the same constants. Reordering them is harmless because ordinals are
            // never written.
            return BarcodeType.valueOf(in.readString());
        }

        @Override
        public BarcodeType[] newArray(int size) {
            return new BarcodeType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }
}
