package app.connections.license;

import android.graphics.Bitmap.CompressFormat;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Locale;

/**
 * Describes an Image stored as file on the local file system.
 * <p>
 * The name of the file is 'fixed' and similar to:<br>
 * &nbsp; img_1383219753327_90.png
 * </p>
 */
public class ImageFile implements Parcelable {
	/** Standard Android creator.*/
	public static final Parcelable.Creator<ImageFile> CREATOR = new Parcelable.Creator<ImageFile>() {
		@Override
		public ImageFile createFromParcel(Parcel in) {return new ImageFile(in);}

		@Override
		public ImageFile[] newArray(int size) {return new ImageFile[size];}
	};

	/** The format of the image.*/
	public CompressFormat format;
	/** The image quality, in percent (quality up to 100).*/
	public int quality;
	/** The file that refers to the image file.*/
	public File file;

	/**
	 * Construct a new instance for a not yet existing image file.
	 *
	 * @param parent The parent directory.
	 * @param format The image format.
	 * @param quality The image quality, in percent (0 to 100).
	 */
	public ImageFile(File parent, CompressFormat format, int quality) {
		super();

		// Two files created in the same millisecond with the same format and quality get the same
		// name.
		long	timestamp = System.currentTimeMillis();

		this.format = format;
		this.quality = quality;
		this.file = new File(parent, buildFileName(timestamp, this.format, this.quality));
	}

	/**
	 * Builds the filename.
	 *
	 * @param time The timestamp to use for the filename.
	 * @param format The image format.
	 * @param quality The image quality, in percent (0 to 100).
	 * @return the filename (without path)
	 */
	public static String buildFileName(long time, CompressFormat format, int quality) {
		// Example: time 1383219753327, quality 90, PNG gives img_1383219753327_90.png.
		String	name = String.format("img_%s_%d", String.valueOf(time), Integer.valueOf(quality));
		return name + getExtension(format);
	}

	/**
	 * Deletes the file (which refers to the image file).
	 *
	 * @return <b>true</b> if and only if the file was successfully deleted; <b>false</b> otherwise.
	 */
	public boolean deleteFile() {
		// A fresh File is built from the absolute path so the delete does not depend on the stored
		// File's relative form.
		File	file = new File(this.file.getAbsolutePath());
		return file.delete();
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		// Only the path is written; the reading constructor re-derives format and quality from the
		// name.
		out.writeString(file.getAbsolutePath());
	}

	/**
	 * Returns the extension string for the specified {@link CompressFormat}.
	 *
	 * @param format The format to get the extension string for.
	 * @return The extension for the specified {@link CompressFormat} (including . as prefix).
	 */
	public static String getExtension(CompressFormat format) {
		return "." + format.toString().toLowerCase(Locale.US);
	}

	/**
	 * Parses the specified file, finds out image format (from file extension) and image quality (from the name).
	 *
	 * @param dstFile The image file to parse.
	 */
	public final void parseFile(File dstFile) {
		this.file = dstFile;
		for( CompressFormat f : CompressFormat.values()) {
			// Format stays unchanged if no extension matches; for an unmatched file it remains
			// null.
			if(this.file.getName().endsWith(getExtension(f))) {
				this.format = f;
			}
		}

		// Splitting img_1383219753327_90.png on '_' and '.' gives [img, 1383219753327, 90, png],
		// so index 2 is the quality; other names throw here.
		String[]	fileNameParts = this.file.getName().split("[_.]");
		this.quality = Integer.parseInt(fileNameParts[2]);
	}

	/**
	 * Creates a new instance.
	 *
	 * @param parent The parent directory.
	 * @param time The timestamp to use for the filename.
	 * @param format The image format.
	 * @param quality The image quality, in percent (0 to 100).
	 */
	public ImageFile(File parent, long time, CompressFormat format, int quality) {
		super();

		this.format = format;
		this.quality = quality;
		this.file = new File(parent, buildFileName(time, this.format, this.quality));
	}

	/**
	 * Construct a new instance for an existing image file.
	 *
	 * @param file Points to an existing image file; will be parsed to get the other properties.
	 */
	public ImageFile(File file) {
		super();

		parseFile(file);
	}

	/**
	 * Re-construct the instance from the specified (parcelable transferred) parcel.
	 *
	 * @param in The parcel to create this file from.
	 */
	public ImageFile(Parcel in) {
		super();

		String fName = in.readString();
		File file = new File(fName);
		parseFile(file);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
