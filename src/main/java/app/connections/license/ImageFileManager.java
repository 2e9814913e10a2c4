package app.connections.license;

import android.content.Context;
import android.graphics.Bitmap.CompressFormat;
import android.widget.Toast;

import com.milerio.android.bluescanner.full.R;

import java.io.File;
import java.io.FileOutputStream;

import scan.model.ScanImage;

/**
 * Stores images from the scanner as files in a directory.
 * <p>
 * The name of the file created by this class is something similar to:<br>
 * &nbsp; img_1383219753327_90.png
 * </p>
 */
public class ImageFileManager {
	/** Singleton instance. @see #getInstance() */
	public static ImageFileManager instance;

	/** The default image format. */
	public static final CompressFormat DEFAULT_FORMAT = CompressFormat.JPEG;

	/** The application context reference. */
	public Context context;
	/** The directory to store all images files to. */
	public File	directory;


	/** Creates a new instance. */
	public ImageFileManager(Context context, File dir) {
		super();

		// The application context is kept so a short-lived activity is not held by this singleton.
		this.context = (context!=null) ? context.getApplicationContext() : context;
		this.directory = dir;
	}

	/** Returns the singleton instance.<br><b>Must</b> be created before use!!! */
	public static ImageFileManager getInstance() {
		if(instance == null)
			throw new NullPointerException("Internal Error: ImageFileManager instance must be created before use!");
		return instance;
	}

	/**
	 * Saves the given image to the configured directory
	 *
	 * @param timestamp Timestamp part of the filename.
	 * @param image The image to be saved.
	 * @return The saved image file or <code>null</code> on failure.
	 */
	public ImageFile saveImage(long timestamp, ScanImage image) {
		// Missing data or an uncreatable directory yields null rather than an exception.
		if( image==null || image.data==null || !ensureDirectory()) {
			return null;
		}

		// Quality is recorded in the filename only; the bytes are written as received, not
		// recompressed.
		int	jpegQuality = 85;
		ImageFile imageFile = new ImageFile(directory, timestamp, ScanImage.IMAGE_FORMAT, jpegQuality);
		file: {
			try(FileOutputStream out = new FileOutputStream(imageFile.file)){
				out.write(image.data);
			} catch (Exception e) {
				// Any write failure leaves the labelled block and returns null; a partly written
				// file is not deleted.
				break file;
			}

			return imageFile;
		}

		return null;
	}

	/** Deletes all images created by this class.
	 *
	 * @return The number of image files found.
	 */
	public int clearAll() {
		// listFiles returns null if the directory is missing or unreadable, giving a count of 0.
		File[] fileList = directory.listFiles(new ImageFileFilter());
		ImageFile[] cacheList = null;
		if (fileList != null) {
			cacheList = new ImageFile[fileList.length];
			for (int i = 0; i < fileList.length; i++) {
				cacheList[i] = new ImageFile(fileList[i]);
			}
		}

		int	count = 0;
		if( cacheList!=null ) {
			for (ImageFile file : cacheList) {
				file.deleteFile();
			}
			// The count is of files found, not of files actually deleted; delete results are
			// ignored.
			count = cacheList.length;
		}

		return count;
	}

	/**
	 * Makes sure the image directory exists, creating it if needed.
	 *
	 * @return true if the directory exists or was created, otherwise false
	 */
	public final boolean ensureDirectory() {
		if(!directory.exists()) {
			boolean success = directory.mkdirs();
			if(!success) {
				// Needs a non-null context; a manager built with a null context throws here on
				// failure.
				String	msg = context.getString(R.string.external_storage_error_creating_file_or_directory, directory);
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		return true;
	}
}
