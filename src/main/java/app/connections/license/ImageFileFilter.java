/*
 * Accepts the image files written by ImageFileManager by checking each name's prefix and
 * extension, so clearAll lists only these files.
 */
package app.connections.license;

import android.graphics.Bitmap.CompressFormat;

import java.io.File;
import java.io.FileFilter;

/**
 * A filter that accepts the image files created by {@link ImageFileManager}.
 */
public final class ImageFileFilter implements FileFilter {

	@Override
	public boolean accept(File filter) {
		// Extensions come from the lowercased enum name, so "img_1_85.jpeg" matches while
		// "img_1_85.jpg" does not.
		return
		( filter.getName().startsWith("img_") &&
		  ( filter.getName().endsWith(ImageFile.getExtension(CompressFormat.JPEG)) ||
			filter.getName().endsWith(ImageFile.getExtension(CompressFormat.PNG)) ||
			filter.getName().endsWith(ImageFile.getExtension(CompressFormat.WEBP))
		  )
		);
	}
}
