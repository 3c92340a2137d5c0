/*
 * Shows a rear-camera preview and returns the first QR code text it can decode, as the "qr" extra
 * with RESULT_OK. Opening is started from onResume or when the preview surface appears, whichever
 * comes last. The camera is opened on a private handler thread, then configure starts a repeating
 * request that feeds both the preview and an ImageReader. Reader frames are throttled, reduced to
 * luminance and passed to decodeFrame. onPause releases the session, camera, reader and thread, so
 * each resume opens the camera again. Failures show a dialog that finishes the activity.
 */
package com.dradezo.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import com.google.zxing.Binarizer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/** Android Camera2 scanner with ZXing decoding. */
public final class QrScannerActivity extends Activity {
    /**
     * These flags are read on both the UI thread and the camera handler thread. complete stops
     * decoding once a result is posted. resumed gates starting the camera and showing dialogs.
     * opening blocks a second openCamera while one is pending.
     */
    volatile boolean complete = false, resumed = false, opening = false;
    /**
     * These are owned by the current resume cycle and closed and cleared in onPause.
     */
    TextureView preview; Surface display; CameraDevice camera; CameraCaptureSession session; ImageReader reader; Handler handler; HandlerThread thread;
    /**
     * last holds the time of the latest decode attempt. The scan size stays at 640x480 when no
     * suitable camera size is found.
     */
    long last = 0; int scanWidth = 640, scanHeight = 480;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.BLACK);
        TextView label = new TextView(this); label.setText("Scan DradeZo QR\nCentre the whole code in the camera"); label.setTextColor(Color.WHITE); label.setTextSize(20); label.setPadding(24, 60, 24, 24); root.addView(label);
        // A width of -1 with height 0 and weight 1 makes the preview fill the space between the
        // label and the Cancel button.
        preview = new TextureView(this); root.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1)); Button cancel = new Button(this); cancel.setText("Cancel"); cancel.setOnClickListener(view -> finish()); root.addView(cancel);
        setContentView(root); getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> finish());
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return true; }
            public void onSurfaceTextureUpdated(SurfaceTexture s) {}
            public void onSurfaceTextureSizeChanged(SurfaceTexture s, int width, int height) {}
            public void onSurfaceTextureAvailable(SurfaceTexture s, int width, int height) { start(); }
        });
    }

    void start() {
        // Both onResume and the surface callback call this, and the guards let only the later one
        // proceed. A call before resume, or with a camera open or opening, does nothing.
        if (camera != null || complete || opening || !resumed) return;
        // After the permission answer, onRequestPermissionsResult calls start again.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[] { Manifest.permission.CAMERA }, 1); return; }
        opening = true;
        // A new handler thread is made for each open. Camera callbacks, session callbacks and the
        // image listener all run on it.
        thread = new HandlerThread("DradeZoQrCamera"); thread.start(); handler = new Handler(thread.getLooper());
        try {
            CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE); String back = null;
            // The first camera reporting a back-facing lens is used.
            for (String id : manager.getCameraIdList()) if (Objects.equals(manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING), CameraCharacteristics.LENS_FACING_BACK)) { back = id; break; }
            if (back == null) throw new Exception("No rear camera found");
            CameraCharacteristics cameraInfo = manager.getCameraCharacteristics(back);
            android.hardware.camera2.params.StreamConfigurationMap configs = cameraInfo.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (configs != null) {
                android.util.Size[] sizes = configs.getOutputSizes(ImageFormat.YUV_420_888);
                android.util.Size[] previewSizes = configs.getOutputSizes(SurfaceTexture.class);
                long bestArea = 0;
                // Largest YUV size up to 1080p that the preview surface also supports
                if (sizes != null && previewSizes != null) for (android.util.Size size : sizes) {
                    long area = (long) size.getWidth() * size.getHeight();
                    // For example, with YUV sizes 3840x2160, 1920x1080 and 1280x720, all valid for
                    // preview, 3840x2160 is too large and 1920x1080 wins by area.
                    if (size.getWidth() <= 1920 && size.getHeight() <= 1080 && area > bestArea && Arrays.asList(previewSizes).contains(size)) {
                        scanWidth = size.getWidth(); scanHeight = size.getHeight(); bestArea = area;
                    }
                }
            }
            manager.openCamera(back, new CameraDevice.StateCallback() {
                // If the activity paused or began finishing while the camera was opening, the
                // device is closed at once instead of being kept.
                public void onOpened(CameraDevice device) { opening = false; if (!resumed || isFinishing()) { device.close(); return; } camera = device; configure(); }
                public void onDisconnected(CameraDevice device) { opening = false; device.close(); }
                public void onError(CameraDevice device, int error) { opening = false; device.close(); problem("Camera unavailable"); }
            }, handler);
        } catch (Exception e) { problem("Could not open camera. You can choose a QR image instead."); }
    }

    void configure() {
        try {
            // Setting the texture's buffer to the scan size keeps the preview stream and reader
            // stream the same dimensions. With no texture yet, configure returns without starting
            // a session.
            SurfaceTexture texture = preview.getSurfaceTexture(); if (texture == null) return; texture.setDefaultBufferSize(scanWidth, scanHeight); display = new Surface(texture);
            // Only two images are buffered, and acquireLatestImage drops any older one, so
            // decoding always sees the newest frame.
            reader = ImageReader.newInstance(scanWidth, scanHeight, ImageFormat.YUV_420_888, 2);
            reader.setOnImageAvailableListener(r -> {
                // try-with-resources closes each image even on early return or decode failure, so
                // the two reader buffers are not used up.
                try (Image image = r.acquireLatestImage()) {
                    // Frames arriving within 350 ms of the last attempt are skipped, which limits
                    // decoding to about three frames a second.
                    if (image == null || complete || System.currentTimeMillis() - last < 350) return;
                    last = System.currentTimeMillis();
                    // Copy the Y plane into a tightly packed luminance buffer
                    Image.Plane plane = image.getPlanes()[0]; ByteBuffer buffer = plane.getBuffer(); int width = image.getWidth(), height = image.getHeight();
                    byte[] pixels = new byte[width * height];
                    // Row and pixel strides may exceed the width. For example, with width 640, row
                    // stride 704 and pixel stride 1, the pixel at x 2, y 1 is read from 706 and
                    // stored at 642.
                    for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) pixels[y * width + x] = buffer.get(y * plane.getRowStride() + x * plane.getPixelStride());
                    String text = decodeFrame(new PlanarYUVLuminanceSource(pixels, width, height, 0, 0, width, height, false));
                    // complete is set before the result is posted, so frames already queued do not
                    // decode again. When no code is found, decodeFrame throws, and the empty catch
                    // leaves scanning running.
                    complete = true; runOnUiThread(() -> { setResult(RESULT_OK, new Intent().putExtra("qr", text)); finish(); });
                } catch (Exception ignored) {}
            }, handler);
            CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW); builder.addTarget(display); builder.addTarget(reader.getSurface()); builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            camera.createCaptureSession(Arrays.asList(display, reader.getSurface()), new CameraCaptureSession.StateCallback() {
                // The repeating request targets both the preview surface and the reader, so every
                // preview frame also reaches the decoder.
                public void onConfigured(CameraCaptureSession active) { session = active; try { active.setRepeatingRequest(builder.build(), null, handler); } catch (Exception e) { problem("Camera preview unavailable"); } }
                public void onConfigureFailed(CameraCaptureSession active) { problem("Camera configuration failed"); }
            }, handler);
        } catch (Exception e) { problem("Camera could not start"); }
    }

    /**
     * Pass 0 uses the hybrid binarizer on the source and pass 1 the global histogram binarizer.
     * Passes 2 and 3 repeat these on the inverted image, which lets light-on-dark codes decode.
     */
    static String decodeFrame(LuminanceSource source) throws NotFoundException {
        Map<DecodeHintType, Object> hints = Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        for (int pass = 0; pass < 4; pass++) {
            LuminanceSource candidate = pass >= 2 ? source.invert() : source;
            try {
                Binarizer binarizer = pass % 2 == 0 ? new HybridBinarizer(candidate)
                        : new GlobalHistogramBinarizer(candidate);
                return new QRCodeReader().decode(new BinaryBitmap(binarizer), hints).getText();
            } catch (ReaderException ignored) { /* try the next inversion/binarizer pass */ }
        }
        // Reached only when all four passes fail.
        throw NotFoundException.getNotFoundInstance();
    }
    /**
     * The dialog is skipped once the activity is paused, finishing or destroyed. Otherwise its
     * Close button finishes the activity. opening is cleared so a later start is not blocked.
     */
    void problem(String message) { opening = false; runOnUiThread(() -> { if (!isFinishing() && !isDestroyed() && resumed) new AlertDialog.Builder(this).setMessage(message).setPositiveButton("Close", (dialog, which) -> finish()).show(); }); }
    /**
     * Only the first result is checked, since only the camera permission is requested.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) { super.onRequestPermissionsResult(request, permissions, results); if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) start(); else problem("Camera permission was declined. Use Choose QR image or paste a link."); }
    /**
     * Resources are closed from session to camera to preview surface to reader to thread. A
     * camera still opening is closed in onOpened, because resumed is now false.
     */
    @Override protected void onPause() { super.onPause(); resumed = false; opening = false; if (session != null) { session.close(); session = null; } if (camera != null) { camera.close(); camera = null; } if (display != null) { display.release(); display = null; } if (reader != null) { reader.close(); reader = null; } if (thread != null) { thread.quitSafely(); thread = null; } }
    /**
     * When the surface already exists, its available callback will not fire again, so start is
     * called here.
     */
    @Override protected void onResume() { super.onResume(); resumed = true; if (preview != null && preview.isAvailable()) start(); }
}
