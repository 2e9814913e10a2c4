package app.scan.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import com.milerio.android.bluescanner.full.R;

import app.common.AppUtils;
import app.connections.license.ImageFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageFileChooser {

	// Output file of the current camera capture
	public static File cameraFile;

	// Public fields
	public static ValueCallback<Uri> fileCallback;
	public static ValueCallback<Uri[]> multiFileCallback;

	// Owners
	public interface ChooserHost { };

	// Instance properties
	public ChooserHost host;
	public int requestCode;

	/**
	 * Class constructor.
	 */
	public ImageFileChooser(ChooserHost parent, int requestCode) {
		this.host = parent;
		this.requestCode = requestCode;
	}

	/**
	 * Determine if the specified MIME type is supported.
	 * @param mimeType The MIME type.
	 * @return {@code true} if <var>mimeType</var> specifies an image or image group.
	 */
	public static boolean isImageType(String mimeType) {
		// Only "image/" types are accepted; null is rejected.
		return ((mimeType != null) && (mimeType.startsWith("image/")));
	}

	/**
	 * Show the file chooser for the specified MIME type group.
	 * @param activity The calling activity.
	 * @param mimeType The accepted MIME type.
	 * @param request The target image file of a camera capture.
	 */
	public void showChooser(Activity activity, String mimeType, ImageFile request) {
		// Unsupported types show a toast and no dialog is opened.
		if (!isImageType(mimeType)) {
				String message = activity.getString(R.string.image_file_chooser_error_unsupported_accepttype,
						mimeType);
				Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		} else {
			// Show a dialogue to select the source
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setCancelable(true);
			alert.setItems(R.array.image_file_chooser_entries, new ImageChooserClickListener(this, activity, request, mimeType));
			alert.show();
		}
	}

	//***********************************************************************
	//
	// User Interface
	//
	//***********************************************************************

	/**
	 * Called from the {@link Activity activity} when the chooser returns a {@link Uri} result.
	 * <p/>
	 * The result is converted into a base64 JPEG <i>data-url</i> and passed to the page script.
	 * @param imageUri The {@link Uri image} location.
	 */
	public final void onImageChosen(Uri imageUri) {
		ChooserHost host;
		if ((host = this.host) != null) {
			// The host is cast to EditFormFragment, so any other ChooserHost fails here with a
			// ClassCastException.
			EditFormFragment editFormFragment = (EditFormFragment)host;

			EditFormFragment.LOG.warn("onImageFileChooserResult(): %s", editFormFragment.pickerAction != null ? editFormFragment.pickerAction.data : "null");
			// The result is dropped unless a pending IMAGE picker action exists to receive it.
			if ((imageUri != null) && (editFormFragment.pickerAction != null)
					&& (editFormFragment.pickerAction.getType() == EditFormFragment.PickerAction.ActionType.IMAGE)) {
				EditFormFragment.LOG.warn("    imageUri = %s", imageUri.toString());
				try {

					Context context = editFormFragment.application.preferences.context;

					int rotate = 0;
					// Check, if this image has some exif information about rotation...
					ExifInterface exif = null;
					try {
						// From N on, EXIF is read from a stream; older versions need a real file
						// path.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							InputStream input = context.getContentResolver().openInputStream(imageUri);
							if (input != null) {
								exif = new ExifInterface(input);
								// If ExifInterface throws, this close is skipped and the stream
								// stays open.
								input.close();
							}
						} else {
							String realPath = AppUtils.getFilePathFromUri(context, imageUri);
							exif = new ExifInterface(realPath);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (exif != null) {
						// A missing tag gives -1, which falls through to no rotation.
						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
						switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							rotate = 90;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							rotate = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							rotate = 270;
							break;
						default:
							rotate = 0;
							break;
						}
					}
					Bitmap raw = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
					// Scaling happens before rotation, so the rotation works on the smaller
					// bitmap.
					Bitmap rawScaled = AppUtils.scaleBitmap(raw, editFormFragment.maxImageSize, true);
					if (rotate != 0) {
						Matrix matrix = new Matrix();
						matrix.postRotate(rotate);
						rawScaled = Bitmap.createBitmap(rawScaled, 0, 0, rawScaled.getWidth(), rawScaled.getHeight(), matrix, true);
					}

					// Encodes as JPEG at quality 86 without line breaks so the data URL stays on
					// one line.
					String b64Data = Base64.encodeToString(AppUtils.compressBitmap(rawScaled, Bitmap.CompressFormat.JPEG, 86), Base64.NO_WRAP);
					String dataUrl = "data:image/jpeg;base64," + b64Data;
					String eject = editFormFragment.buildScript("_milerio_OnImageResult(%s, %s);", editFormFragment.pickerAction.data, dataUrl);
					// Runs the script now or queues it until the page can accept it.
					editFormFragment.runOrQueue(eject);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
