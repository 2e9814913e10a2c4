// Stand-in for the ZXing Android client's viewfinder view (the client is an app, not a served
// library). The project names it only as a type: the view over the camera preview.
package com.google.zxing.client.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws nothing here, unlike ZXing's view, which paints the scan frame and laser line.
 */
public final class ViewfinderView extends View {

  public ViewfinderView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
