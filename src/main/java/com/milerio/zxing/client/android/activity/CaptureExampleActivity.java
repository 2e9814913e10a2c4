/*
 * Example capture screen that switches between a live viewfinder and a result panel showing a
 * decoded barcode's text and image. On resume it shows a prompt in the result panel. Pressing the
 * scan button shows the viewfinder and restarts the preview through the capture helper, and each
 * decode result goes back into the same result panel.
 */
package com.milerio.zxing.client.android.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import c.c.d.o;

import com.google.zxing.client.android.ViewfinderView;
import com.milerio.android.bluescanner.full.R;

public class CaptureExampleActivity extends CaptureSkeletonActivity implements View.OnClickListener {

  /**
   * Both views are looked up in onCreate, so hideResults and showResult must not run before it.
   */
  public View resultView;
  public Button scanButton;

  @Override
  public void hideResults() {
    resultView.setVisibility(View.GONE);
    scanButton.setVisibility(View.GONE);
  }

  @Override
  public ViewfinderView getViewfinderView() {
    // The view is looked up on every call rather than cached.
    return (ViewfinderView) super.findViewById(R.id.capture_example_viewfinder);
  }

  @Override
  public SurfaceView getSurfaceView() {
    return (SurfaceView) super.findViewById(R.id.capture_example_preview);
  }

  @Override
  public void onClick(View arg0) {
    // Start a new capture.
    getViewfinderView().setVisibility(View.VISIBLE);
    getCaptureHelper().restartPreviewAfterDelay(0L);
  }

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    super.setContentView(R.layout.capture_example);

    resultView = super.findViewById(R.id.capture_example_result);

    scanButton = (Button) super.findViewById(R.id.capture_example_scan);
    scanButton.setOnClickListener(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    
    showResult("Press scan to start", null);
  }

  @Override
  public void handleDecode(o barcode, Bitmap barcodeImage) {
    // Passes field a of the decode result as the text to display, together with the captured
    // image.
    showResult(barcode.a, barcodeImage);
  }

  public final void showResult(final String text, final Bitmap barcodeImage) {
    ImageView resultImage = (ImageView) findViewById(R.id.capture_example_image);
    if (barcodeImage != null)
      resultImage.setImageBitmap(barcodeImage);
    
    // INVISIBLE rather than GONE keeps the image's layout space when there is no bitmap. An
    // earlier bitmap stays set on the view but is hidden.
    resultImage.setVisibility(barcodeImage == null ? View.INVISIBLE: View.VISIBLE);
    
    TextView resultText = (TextView) findViewById(R.id.capture_example_barcode);
    resultText.setText(text);

    getViewfinderView().setVisibility(View.GONE);
    resultView.setVisibility(View.VISIBLE);
    scanButton.setVisibility(View.VISIBLE);
  }
}
