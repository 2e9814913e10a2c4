/*
 * Pairs a string with the name of its charset, treating a null or empty charset as UTF-8, and
 * parcels both. writeToParcel writes the charset before the value, and readFromParcel reads them
 * in that same order.
 */
package scan.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

public class TextValue implements Parcelable{
    /**
     * The string value that is represented in a given character set encoding than can be converted to a byte[]
     */
    public String value;

    /**
     * A character set encoding. If null or empty, "UTF-8" encoding is assumed.
     */
    public String charset;

    public static byte[] encode(final String s, final String charset) throws UnsupportedEncodingException {
        // encode("A", "") uses UTF-8, a null string gives null instead of bytes, and an unknown
        // charset name throws UnsupportedEncodingException.
        String encoding = TextUtils.isEmpty(charset) ? "UTF-8" : charset;
        return s != null ? s.getBytes(encoding) : null;
    }

    public TextValue () {
        value   = null;
        charset = "UTF-8";
    }
    public TextValue (final String s) {
        this.value   = s;
        this.charset = "UTF-8";
    }
    public TextValue (final String s, final String charset) {
        this.value   = s;
        // The charset is stored as given, even if null or empty; getCharset applies the UTF-8
        // default when it is read.
        this.charset = charset;
    }
    public TextValue (final TextValue tv) {
        // Both fields are copied by reference, which is enough since Strings are immutable. A null
        // source throws NullPointerException.
        this.value = tv.value;
        this.charset = tv.charset;
    }


    public String getCharset() {
        return TextUtils.isEmpty(charset) ? "UTF-8" : charset;
    }

    /** {@inheritDoc} */
    public String toString() {
        return "{ " +
                "m_sValue: \"" + this.value + "\", " +
                "m_sCharSet: \"" + this.charset + "\" " +
                "}";
    }

    //---------------------------------------
    // Parcelable
    //---------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }


    /** This field is needed for Android to be able to create new objects, individually or as arrays. */
    public static final Parcelable.Creator<TextValue> CREATOR = new Parcelable.Creator<TextValue> () {
        @Override
        public TextValue createFromParcel(Parcel parcel) {
            return new TextValue(parcel);
        }
        @Override
        public TextValue[] newArray(int size) {
            return new TextValue[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The normalized charset is written, so a null charset comes back as "UTF-8" after a round
        // trip.
        dest.writeString(this.getCharset());
        dest.writeString(this.value);
    }

    /**
     * Overwrites both fields, charset first, matching the write order.
     */
    public void readFromParcel(Parcel source) {
        this.charset = source.readString();
        this.value = source.readString();
    }

    public TextValue(Parcel source) {
        this.readFromParcel(source);
    }
}
