/*
 * Contract between the scanning code and its host screen: the host receives decoded results with
 * the frame bitmap and scale, and supplies hints, viewfinder, activity and handler.
 */
package com.obmeren.barcode.camera.scan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;

import com.google.zxing.client.android.ViewfinderView;

public interface ScanCallback {
    void onResult(Result result, Bitmap rawBitmap, float scalingFactor);

    void restartPreview();

    java.util.Map<DecodeHintType, Object> getDecodeHints();

    ViewfinderView getViewfinder();

    Activity getActivity();

    Handler getHandler();
}
