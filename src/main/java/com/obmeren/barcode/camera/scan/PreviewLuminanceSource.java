/*
 * Gives zxing decoders the luminance of a cropped window of a camera preview frame, passing each
 * row and matrix read on to a PlanarYUVLuminanceSource.
 */
package com.obmeren.barcode.camera.scan;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;

public class PreviewLuminanceSource extends LuminanceSource {
    /** zxing's YUV source, which cannot be extended, does the work. */
    public final PlanarYUVLuminanceSource source;

    public PreviewLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, int left, int top, int width, int height, boolean reverseHorizontal) {
        // Reports the crop size rather than the full frame size, so decoders see only the window
        // that starts at left, top.
        super(width, height);
        source = new PlanarYUVLuminanceSource(yuvData, dataWidth, dataHeight, left, top, width, height, reverseHorizontal);
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        return source.getRow(y, row);
    }

    @Override
    public byte[] getMatrix() {
        return source.getMatrix();
    }
}
