/*
 * Turns the item picked in the chooser dialog into an activity launch. Item 0 starts a camera
 * capture that writes into the request's file, item 1 opens a content picker filtered by the MIME
 * type, and any other index only dismisses the dialog. Both launches pass the owning chooser's
 * request code, so the activity's result handler can route the image back to that chooser.
 */
package app.scan.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import app.connections.license.ImageFile;

public class ImageChooserClickListener implements android.content.DialogInterface.OnClickListener {
	public final ImageFileChooser owner;
	public final Activity activity;
	public final ImageFile request;
	public final String mimeType;

	public ImageChooserClickListener(ImageFileChooser owner, Activity activity, ImageFile request, String mimeType) {
		this.owner = owner;
		this.activity = activity;
		this.request = request;
		this.mimeType = mimeType;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent;
		switch (which){
		case 0:
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera is started only when some activity can handle the capture intent;
			// otherwise the click does nothing.
			if (intent.resolveActivity(this.activity.getPackageManager()) != null){
				// The target file goes into the chooser's shared static field, not this listener,
				// before the camera is launched.
				ImageFileChooser.cameraFile = this.request.file;
				// Below Android N a plain file URI is passed. From N on, the platform rejects file
				// URIs handed to other apps, so a content URI from the FileProvider registered
				// under the package name plus ".provider" is used instead.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(ImageFileChooser.cameraFile));
				} else {
					Context context = this.activity.getApplicationContext();
					Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", ImageFileChooser.cameraFile);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				}
				this.activity.startActivityForResult(intent, owner.requestCode);
			}        
			break;

		case 1:
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType(mimeType);
			this.activity.startActivityForResult(intent, owner.requestCode);
			break;

		default:
			dialog.dismiss();
			break;
		}
	}
}
