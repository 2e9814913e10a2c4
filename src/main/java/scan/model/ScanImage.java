/*
 * Holds a scanned picture as JPEG bytes. The Bitmap constructor scales the image with
 * AppUtils.scaleBitmap and compresses it, and parceling copies just the byte array.
 */
package scan.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import app.common.AppUtils;

import java.io.ByteArrayOutputStream;

/**
 * This class is used to represent an image from a scanner.
 */
public class ScanImage implements Parcelable
{
    /** Image format used to store an image. */
    public static final Bitmap.CompressFormat IMAGE_FORMAT = Bitmap.CompressFormat.JPEG;

    /** Image data. */
    public byte[] data;

    /**
     * Compresses the specified {@code image} and creates a new ScanImage.
     *
     * @param image The source image.
     */
    public ScanImage(Bitmap image)
    {
         // Compress image 
         Bitmap thumbnail = AppUtils.scaleBitmap(image, 250, true);
         // Only the compressed bytes are kept; neither the source Bitmap nor the scaled one is
         // stored.
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         // Quality 85 on the 0 to 100 JPEG scale; the resulting size depends on the image.
         thumbnail.compress(IMAGE_FORMAT, 85, buffer);
         this.data = buffer.toByteArray();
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
        // A null data array is written as a null marker, and createByteArray reads it back as
        // null.
        dest.writeByteArray(this.data);
    }

    /** Creates a new {@code ScanImage} from the given {@code source}.
     * @param source    Parcelable object that is created from. */
    public ScanImage(Parcel source)
    {
        // Reads the array in the same single step that writeToParcel wrote it.
        this.data = source.createByteArray();
    }

    public static final Creator<ScanImage> CREATOR = new Creator<ScanImage>()
    {
        public ScanImage createFromParcel(Parcel source)
        {
            return new ScanImage(source);
        }

        public ScanImage[] newArray(int size)
        {
            return new ScanImage[size];
        }
    };
}
