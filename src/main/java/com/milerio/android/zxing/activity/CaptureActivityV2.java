/*
 * Decodes barcodes from the camera preview with a zxing MultiFormatReader and returns the first
 * hit as the activity result. onCreate turns the intent extras into reader hints, an orientation
 * and a flash choice. onResume opens the camera and onPause releases it. The preview starts only
 * once both the camera and the surface exist, whichever comes last. Each frame is requested with a
 * one-shot callback that is armed again until a decode succeeds.
 */
package com.milerio.android.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import barcode.BarcodeType;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.milerio.android.bluescanner.full.R;
import com.obmeren.barcode.camera.scan.PreviewLuminanceSource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The camera scan screen: shows the camera preview and decodes its frames with zxing until a
 * barcode is found, then returns its text and format to the caller (ZxingScanner).
 */
@SuppressWarnings("deprecation")
public class CaptureActivityV2 extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public static final String EXTRA_BARCODE_FORMATS = "com.milerio.android.zxing.BARCODE_FORMATS";
    public static final String EXTRA_CHARACTER_SET = "com.milerio.android.zxing.CHARACTER_SET";
    public static final String EXTRA_ENABLE_FLASH = "com.milerio.android.zxing.ENABLE_FLASH_AT_START";
    public static final String EXTRA_ORIENTATION = "com.milerio.android.zxing.ORIENTATION";
    public static final String EXTRA_SCAN_RESULT = "com.milerio.android.zxing.SCAN_RESULT";
    public static final String EXTRA_SCAN_FORMAT = "com.milerio.android.zxing.SCAN_FORMAT";

    public final MultiFormatReader reader = new MultiFormatReader();
    public SurfaceHolder surface;
    public Camera camera;
    public boolean flash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_activity);
        Intent intent = getIntent();
        int orientation = intent.getIntExtra(EXTRA_ORIENTATION, -1);
        // The default -1 leaves the orientation unchanged; any value from zero up is requested as
        // given.
        if (orientation >= 0) {
            setRequestedOrientation(orientation);
        }
        flash = intent.getBooleanExtra(EXTRA_ENABLE_FLASH, false);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        ArrayList<BarcodeType> types = intent.getParcelableArrayListExtra(EXTRA_BARCODE_FORMATS);
        // With no list or an empty one, no format hint is set and the reader tries every format it
        // supports. Names map one to one, so [QR_CODE, EAN_13] becomes the same two zxing formats,
        // and a name with no matching BarcodeFormat makes valueOf throw.
        if (types != null && !types.isEmpty()) {
            List<com.google.zxing.BarcodeFormat> formats = new ArrayList<>();
            for (BarcodeType type : types) {
                formats.add(com.google.zxing.BarcodeFormat.valueOf(type.name()));
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        String characterSet = intent.getStringExtra(EXTRA_CHARACTER_SET);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);

        SurfaceView preview = findViewById(R.id.capture_preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A camera that fails to open, for example because another app holds it, leaves camera
            // null; startPreview then does nothing and the screen shows no preview.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera != null && flash) {
            Camera.Parameters parameters = camera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            // Torch mode is set only when the camera lists it, so a camera without it keeps its
            // default flash mode.
            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
            }
        }
        startPreview();
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is cleared before the camera is stopped and released, so no armed frame
            // callback is left on a released camera. camera is then set to null, so onResume opens
            // it again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    public void startPreview() {
        // Called from both onResume and surfaceCreated; this check lets whichever runs second
        // start the preview.
        if (camera != null && surface != null) {
            try {
                camera.setPreviewDisplay(surface);
            } catch (java.io.IOException e) {
                return;
            }
            camera.setOneShotPreviewCallback(this);
            camera.startPreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A one-shot callback fires once, so a frame without a barcode arms it again for the next
        // frame; after a hit none is armed and the activity is finishing.
        if (!onFrame(data, size.width, size.height)) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    /**
     * Decodes one preview frame (YUV); a barcode found ends the screen with it.
     *
     * @return true if a barcode was found.
     */
    public boolean onFrame(byte[] yuv, int width, int height) {
        // The whole frame is used: the crop starts at 0,0 and spans the full width and height.
        PreviewLuminanceSource source = new PreviewLuminanceSource(yuv, width, height, 0, 0, width, height, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return false;
        } finally {
            // reset runs after a hit and after a miss alike, clearing the reader's state before
            // the next frame.
            reader.reset();
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_SCAN_RESULT, result.getText());
        // The format goes back as the BarcodeType of the same name; a zxing format with no such
        // BarcodeType makes valueOf throw.
        data.putExtra(EXTRA_SCAN_FORMAT, (android.os.Parcelable) BarcodeType.valueOf(result.getBarcodeFormat().name()));
        setResult(RESULT_OK, data);
        finish();
        return true;
    }
}
