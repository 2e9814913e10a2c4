/*
 * Base activity that forwards lifecycle, configuration and key events to a single CaptureHelper,
 * which holds the capture state. Subclasses supply the viewfinder and surface views through
 * CaptureView.
 */
package com.milerio.zxing.client.android.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import c.c.d.v.a.k;
import com.core.zxing.client.android.capture.CaptureHelper;
import com.core.zxing.client.android.capture.CaptureView;

public abstract class CaptureSkeletonActivity extends Activity implements CaptureView {

  /**
   * Built at construction, with this activity passed as both arguments, so it already exists when
   * onCreate runs.
   */
  public CaptureHelper captureHelper = new CaptureHelper(this, this);

  public CaptureHelper getCaptureHelper() {
    return captureHelper;
  }

  @Override
  public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
    
    // Restart the capture so that the new configuration is applied
    if (captureHelper.active) {
      // The scanning flag is read before pause, so the earlier state decides whether the preview
      // is restarted after resume.
      boolean scanning = captureHelper.scanning;
      captureHelper.pause();
      captureHelper.resume();
      if (scanning)
        captureHelper.restartPreviewAfterDelay(0L);
    }
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    // Keep the screen on while capturing
    captureHelper.activity.getWindow().addFlags(128);
    // onDestroy uses the timer set here, so it depends on onCreate having run first.
    captureHelper.timer = new k(captureHelper.activity);
    captureHelper.orientation = captureHelper.activity.getResources().getConfiguration().orientation;
  }

  @Override
  public void onDestroy() {
    captureHelper.timer.a();

    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The helper gets the first claim on a key; any key it does not handle falls through to the
    // default handling.
    return captureHelper.handleKeyDown(keyCode) ||
           super.onKeyDown(keyCode, event);
  }


  @Override
  public void onPause() {
    captureHelper.pause();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    captureHelper.resume();
  }
}
