/*
 * Opens a camera, then chooses its preview size, flash mode, focus mode and display orientation
 * from what the device reports as supported. The two opening methods record the chosen camera id
 * and fill the shared cameraInfo, which the orientation method later reads, so a camera must be
 * opened before the orientation is set. Preview sizes are filtered by pixel count and aspect
 * ratio. Modes are picked in order of preference from the supported lists.
 */
package com.milerio.zxing.client.android.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import c.c.d.v.a.s.b_2;
import c.c.d.v.a.s.e_2;
import c.c.d.v.a.s.g.c_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CameraConfigurationV14 implements b_2.a_2 {
  
  private static final String TAG = "CameraConfigurationV14";

  public Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
  /**
   * Stays null until one of the opening methods runs; a() returns it as it is.
   */
  public Integer cameraId = null;

  @Override
  public c.c.d.v.a.s.g.b_2 a(int cameraId) {
    c.c.d.v.a.s.g.b_2 cameraManager = c_2.a(cameraId);
    // Camera info is read only when opening succeeded, but the id is recorded either way.
    if (cameraManager != null)
      Camera.getCameraInfo(cameraId, cameraInfo);
    this.cameraId = cameraId;
    return cameraManager;
  }
  
  /**
   * Open the back-facing camera (if available), otherwise
   * the first available camera.
   */ 
  @Override
  public c.c.d.v.a.s.g.b_2 b() {
    int numCameras = Camera.getNumberOfCameras();
    if (numCameras <= 0) 
      return null;
    
    c.c.d.v.a.s.g.b_2 cameraManager = null;
    
    // The loop stops at the first back-facing camera that opens. If opening a back camera returns
    // null, the search goes on with later ids. Each pass overwrites cameraInfo.
    for (int cameraId = 0; cameraManager == null && cameraId < numCameras; cameraId++) {
      Camera.getCameraInfo(cameraId, cameraInfo);
      if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        cameraManager = c_2.a(cameraId);
        this.cameraId = cameraId;
      }
    }
    
    // When no back-facing camera was opened, camera 0 is used.
    if (cameraManager == null) {
      cameraManager = c_2.a(0);
      this.cameraId = 0;
    }
    
    return cameraManager;
  }
  
  @Override
  public Integer a() {
    return cameraId;
  }

  @Override
  public Point a(Camera.Parameters params, Point screenPoint) {
    List<Camera.Size> rawSupportedSizes = params.getSupportedPreviewSizes();
    if (rawSupportedSizes == null) {
      Log.w(TAG, "Device returned no supported preview sizes; using default");
      Camera.Size defaultSize = params.getPreviewSize();
      return new Point(defaultSize.width, defaultSize.height);
    }
    
    // Sort by size, descending
    List<Camera.Size> supportedPreviewSizes = new ArrayList<Camera.Size>(rawSupportedSizes);
    // Comparing b against a orders sizes by pixel count, largest first, so 1920x1080 comes before
    // 1280x720.
    Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>() {
      @Override
      public int compare(Camera.Size a, Camera.Size b) {
        int aPixels = a.height * a.width;
        int bPixels = b.height * b.width;
        return Integer.compare(bPixels, aPixels);
      }
    });
    
    if (Log.isLoggable(TAG, Log.INFO)) {
      StringBuilder previewSizesString = new StringBuilder();
      for (Camera.Size supportedPreviewSize : supportedPreviewSizes) 
        previewSizesString.append(supportedPreviewSize.width).append('x').append(supportedPreviewSize.height).append(' ');
      
      Log.i(TAG, "Supported preview sizes: " + previewSizesString);
    }
    
    double screenAspectRatio = (double) screenPoint.x / (double) screenPoint.y;
    
    // Remove sizes that are unsuitable
    Iterator<Camera.Size> it = supportedPreviewSizes.iterator();
    while (it.hasNext()) {
      Camera.Size supportedPreviewSize = it.next();
      
      int realWidth = supportedPreviewSize.width;
      int realHeight = supportedPreviewSize.height;
      // Sizes below 153600 pixels are dropped: 480x320 (exactly 153600) is kept, while 320x240
      // (76800) is not.
      if (realWidth * realHeight < 153600) {
        it.remove();
        continue;
      }
      
      // The candidate is turned to landscape before the comparison, so 720x1280 is measured as
      // 1280x720.
      boolean isCandidatePortrait = realWidth < realHeight;
      int maybeFlippedWidth = isCandidatePortrait ? realHeight : realWidth;
      int maybeFlippedHeight = isCandidatePortrait ? realWidth : realHeight;
      
      double aspectRatio = maybeFlippedWidth / (double) maybeFlippedHeight;
      
      // With a 1920x1080 screen (ratio about 1.778), 1280x720 (1.778) passes. 1280x960 (1.333) is
      // dropped, being about 0.444 away.
      if (Math.abs(aspectRatio - screenAspectRatio) > 0.15) {
        it.remove();
        continue;
      }
      
      // Found a suitable size. Because of the sorting, we know it's the largest.
      if (maybeFlippedWidth == screenPoint.x && maybeFlippedHeight == screenPoint.y) {
        Point exactPoint = new Point(realWidth, realHeight);
        Log.i(TAG, "Found preview size exactly matching screen size: " + exactPoint);
        return exactPoint;
      }
    }
    
    // If no exact match, use largest preview size.
    if (!supportedPreviewSizes.isEmpty()) {
      Camera.Size largestPreview = supportedPreviewSizes.get(0);
      Point largestSize = new Point(largestPreview.width, largestPreview.height);
      Log.i(TAG, "Using largest suitable preview size: " + largestSize);
      return largestSize;
    }
    
    // If there is nothing at all suitable, return current preview size
    Camera.Size defaultPreview = params.getPreviewSize();
    Point defaultSize = new Point(defaultPreview.width, defaultPreview.height);
    Log.i(TAG, "No suitable preview sizes, using default: " + defaultSize);
    return defaultSize;
  }

  @Override
  public boolean a(Camera.Parameters parameters, e_2 mode) {
    // For ON, torch is preferred over plain flash-on; any other mode asks for off. If no value is
    // supported, the parameters are left unchanged and false is returned.
    String flashTorch = e_2.ON  == mode ? 
                        findSupportedValue(parameters.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_ON) 
                        :
                        findSupportedValue(parameters.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_OFF);
    
    if (flashTorch != null) {
      parameters.setFlashMode(flashTorch);
      return true;
      
    } else
      return false;
  }
  
  @Override
  public boolean a(Camera.Parameters parameters, boolean safeMode) {
    // Auto focus is preferred, with macro as the fallback. If neither is supported, nothing is set
    // and false is returned.
    String focusMode = this.findSupportedValue(parameters.getSupportedFocusModes(),
        Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_MACRO);
    if (focusMode != null) {
      parameters.setFocusMode(focusMode);
      return true;
    } else 
      return false;
  }
  
  /**
   * Returns the first desired value, in argument order, that appears in the device's list. Returns
   * null when none matches or the list is null.
   */
  public static String findSupportedValue(Collection<String> availableValues, String... desiredValues) {
    Log.i(TAG, "Supported values: " + availableValues);
    String result = null;
    if (availableValues != null) {
      for (String desiredValue : desiredValues) {
        if (availableValues.contains(desiredValue)) {
          result = desiredValue;
          break;
        }
      }
    }
    Log.i(TAG, "Settable value: " + String.valueOf(result));
    return result;
  }
  
  @Override
  public boolean a(Camera camera, Display currentDisplay) {
    int degrees = 0;
    int rotation = currentDisplay.getRotation();
    // A rotation value not listed here leaves degrees at 0.
    switch (rotation) {
      case Surface.ROTATION_0: 
        degrees = 0; 
        break;
        
      case Surface.ROTATION_90: 
        degrees = 90; 
        break;
        
      case Surface.ROTATION_180: 
        degrees = 180; 
        break;
        
      case Surface.ROTATION_270: 
        degrees = 270; 
        break;
    }

    int result;
    // Relies on cameraInfo last filled by b() or a(int).
    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      // Example: a front camera mounted at 270 with the display at 0 gives 270 here, then 90 after
      // the mirror compensation.
      result = (cameraInfo.orientation + degrees) % 360;
      result = (360 - result) % 360; // compensate the mirror
      
    } else // back-facing
      result = (cameraInfo.orientation - degrees + 360) % 360;

    // For a back camera at 90 with the display turned 90, (90 - 90 + 360) % 360 gives 0; adding
    // 360 keeps the value from going negative before the modulo.
    camera.setDisplayOrientation(result);
    return true;
  }
}
