/*
 * Reports whether the device has at least one camera. It asks the camera2 CameraManager on API 21
 * and later, and the older Camera class below that.
 */
package app.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;

/**
 * This class provides a set of utility methods that assist application to manage camera availability on several Android releases.
 */
public class CameraSupport
{
    /**
     * Checks whether camera is available on this system or not.
     *
     * @param context The context to be used.
     * @return {@code true} if a camera is available, {@code false} otherwise.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("ObsoleteSdkInt")
    public static boolean hasCamera(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            CameraManager cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
            try
            {
                // Any camera id counts, whatever way the camera faces.
                return (cameraManager.getCameraIdList().length > 0);
            }
            catch(CameraAccessException ignore)
            {
                // Just return "no camera"
            }
        }
        else
        {
            // Below API 21 only the deprecated Camera API is available.
            return (Camera.getNumberOfCameras() > 0);
        }
        // Reached only when getCameraIdList threw CameraAccessException, which is reported as no
        // camera.
        return false;
    }
}
