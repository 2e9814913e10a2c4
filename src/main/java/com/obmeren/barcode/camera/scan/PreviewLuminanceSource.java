package com.obmeren.barcode.camera.scan;

import c.c.d.l;

/**
 * Takes preview data in YUV format; the rectangle must fit inside the data size.
 */
public class PreviewLuminanceSource extends l {
    public PreviewLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, int left, int top, int width, int height, boolean reverseHorizontal) {
        super(yuvData, dataWidth, dataHeight, left, top, width, height, reverseHorizontal);
    }
}
