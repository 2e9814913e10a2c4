package com.obmeren.barcode.camera.scan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import c.c.d.o;

import com.google.zxing.client.android.ViewfinderView;

/**
 * Connects the decode code to the scanning screen.
 */
public interface ScanCallback {
    /**
     * scalingFactor relates the bitmap size to the preview size.
     */
    void onResult(o result, Bitmap rawBitmap, float scalingFactor);

    void restartPreview();

    c.c.d.v.a.s.d_2 getDecodeHints();

    ViewfinderView getViewfinder();

    Activity getActivity();

    Handler getHandler();
}
