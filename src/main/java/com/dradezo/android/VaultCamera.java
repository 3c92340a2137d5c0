/*
 * Runs a one-shot private camera inside a full-screen dialog and hands the resulting JPEG bytes to
 * the vault. Control runs from show() to the preview texture becoming available, then start(), the
 * asynchronous camera open, configure(), and finally the shutter being enabled. capture() sends
 * one still request, and the reader listener copies the JPEG and delivers it on the UI thread.
 * Work is split between the UI thread and a private handler thread, so every callback rechecks
 * closed or current() before acting. Any failure goes through problem(), which closes everything
 * and shows a toast.
 */
package com.dradezo.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

/**
 * Holds the camera device, session, reader, preview surface and handler thread until close(). Each
 * instance serves a single vault generation and takes at most one photo, because capturing is
 * never reset.
 */
final class VaultCamera implements AutoCloseable {

    final VaultScreens vault;
    final MainActivity mainActivity;
    /**
     * Snapshot of the vault generation at construction, so an instance left over after the vault
     * moves on stops delivering photos or toasts.
     */
    final int generation;
    TextureView preview;
    Button shutter;
    AlertDialog dialog;
    CameraDevice camera;
    CameraCaptureSession session;
    ImageReader reader;
    Handler handler;
    HandlerThread thread;
    Surface viewSurface;
    Size previewSize;
    int sensorOrientation;
    boolean continuousFocus;
    /**
     * Volatile because it is written on the UI thread by close() and read on the handler thread in
     * camera callbacks.
     */
    volatile boolean closed = false;
    /**
     * Set by capture() and never cleared, which makes this a one-photo camera. The reader listener
     * discards any frame that arrives while it is false.
     */
    volatile boolean capturing = false;

    VaultCamera(VaultScreens vault) {
        this.vault = vault;
        mainActivity = vault.activity;
        generation = vault.generation;
    }

    /**
     * Gate for UI-visible work: requires that this instance is open, the vault is unlocked and on
     * the same generation, and the activity is alive.
     */
    boolean current() {
        return !closed && vault.unlocked() && vault.generation == generation && !mainActivity.isDestroyed();
    }

    void show() {
        LinearLayout root = new LinearLayout(mainActivity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xff000000);
        TextView title = mainActivity.text("Take a private photo", 21, 0xffffffff);
        title.setPadding(mainActivity.dp(16), mainActivity.dp(16), mainActivity.dp(16), mainActivity.dp(8));
        root.addView(title);
        TextView guidance = mainActivity.text("Stays inside DradeZo. Review before saving.", 15, mainActivity.muted);
        guidance.setPadding(mainActivity.dp(16), 0, mainActivity.dp(16), mainActivity.dp(8));
        root.addView(guidance);
        preview = new TextureView(mainActivity);
        preview.setContentDescription("Private vault camera preview");
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        shutter = mainActivity.button(root, "Take photo", this::capture);
        // Stays disabled until a capture session is configured and the preview request is running.
        shutter.setEnabled(false);
        mainActivity.button(root, "Cancel camera", this::close);
        dialog = new AlertDialog.Builder(mainActivity).setView(root).create();
        // Dismissal by any route releases the camera. close() also dismisses the dialog, and its
        // closed check stops the recursion.
        dialog.setOnDismissListener(d -> close());
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Keep the camera preview out of screenshots and the recents list.
        dialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) { start(); }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { transform(); }
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { close(); return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
        });
        // If the texture already exists, onSurfaceTextureAvailable will not fire for it, so start
        // directly. The thread != null check in start() prevents a second start.
        if (preview.isAvailable()) start();
    }

    @SuppressLint("MissingPermission")
    void start() {
        // thread is only created by a successful start(), so a non-null thread means the camera is
        // already starting or open.
        if (!current() || thread != null) return;
        if (mainActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            problem();
            return;
        }
        try {
            CameraManager manager = (CameraManager) mainActivity.getSystemService(Context.CAMERA_SERVICE);
            String selectedId = null;
            CameraCharacteristics characteristics = null;
            // Takes the first back-facing camera in list order. If none exists, the exception
            // below routes to problem().
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics candidate = manager.getCameraCharacteristics(id);
                Integer facing = candidate.get(CameraCharacteristics.LENS_FACING);
                if (Objects.equals(facing, CameraCharacteristics.LENS_FACING_BACK)) {
                    selectedId = id;
                    characteristics = candidate;
                    break;
                }
            }
            if (selectedId == null || characteristics == null) throw new IllegalStateException();
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) throw new IllegalStateException();
            Size[] jpegSizes = map.getOutputSizes(ImageFormat.JPEG);
            Size[] previewSizes = map.getOutputSizes(SurfaceTexture.class);
            if (jpegSizes == null || jpegSizes.length == 0 || previewSizes == null || previewSizes.length == 0) throw new IllegalStateException();
            // Picks the largest JPEG size of at most 5,000,000 pixels; for example 2592x1944
            // (5,038,848) is rejected and 2560x1920 (4,915,200) is chosen. Only if every size is
            // larger does it fall back to the smallest one.
            Size capture = Arrays.stream(jpegSizes)
                    .filter(size -> (long) size.getWidth() * size.getHeight() <= 5_000_000L)
                    .max(Comparator.comparingLong(size -> (long) size.getWidth() * size.getHeight()))
                    .orElseGet(() -> Arrays.stream(jpegSizes)
                            .min(Comparator.comparingLong(size -> (long) size.getWidth() * size.getHeight()))
                            .orElseThrow());
            double ratio = capture.getWidth() / (double) capture.getHeight();
            // Prefer the aspect ratio closest to the capture size, then the widest preview.
            previewSize = Arrays.stream(previewSizes)
                    .filter(size -> size.getWidth() <= 1920 && size.getHeight() <= 1080)
                    .min(Comparator.comparingDouble(size -> Math.abs(size.getWidth() / (double) size.getHeight() - ratio) * 10000 - Math.min(1920, size.getWidth())))
                    .orElse(previewSizes[0]);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // Falls back to 90 degrees when the characteristic is absent.
            sensorOrientation = orientation == null ? 90 : orientation;
            int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (modes != null) for (int mode : modes) if (mode == CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE) continuousFocus = true;
            android.graphics.SurfaceTexture texture = preview.getSurfaceTexture();
            if (texture == null) throw new IllegalStateException();
            // Must run before the Surface is wrapped so the camera streams at previewSize instead
            // of the view's size.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            viewSurface = new Surface(texture);
            transform();
            thread = new HandlerThread("DradeZoPrivateCamera");
            thread.start();
            handler = new Handler(thread.getLooper());
            // Holds at most two JPEG images; acquireLatestImage below drops any older one.
            reader = ImageReader.newInstance(capture.getWidth(), capture.getHeight(), ImageFormat.JPEG, 2);
            reader.setOnImageAvailableListener(r -> {
                byte[] bytes;
                try (Image image = r.acquireLatestImage()) {
                    // try-with-resources closes the image even on these early returns, so stray
                    // frames never fill the reader.
                    if (image == null || closed || !capturing) return;
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    // Rejects JPEGs above 16 MiB; the exception lands in the catch and ends in
                    // problem().
                    if (buffer.remaining() > 16777216) throw new IllegalStateException();
                    bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);
                } catch (Exception e) {
                    problem();
                    return;
                }
                mainActivity.runOnUiThread(() -> {
                    // A stale result is zeroed before being dropped, so the photo bytes do not
                    // linger in memory.
                    if (!current()) { Arrays.fill(bytes, (byte) 0); return; }
                    // Releases the camera and dialog before the vault shows its review screen for
                    // these bytes.
                    close();
                    vault.previewCapturedPhoto(bytes, generation);
                });
            }, handler);
            manager.openCamera(selectedId, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice opened) {
                    // If close() ran while the open was pending, the device is released at once
                    // rather than stored; the lock keeps close() from running between the two.
                    synchronized (VaultCamera.this) { if (closed) { opened.close(); return; } camera = opened; }
                    configure();
                }
                @Override public void onDisconnected(CameraDevice disconnected) { disconnected.close(); problem(); }
                @Override public void onError(CameraDevice broken, int error) { broken.close(); problem(); }
            }, handler);
        } catch (Exception e) {
            problem();
        }
    }

    void configure() {
        try {
            // Both outputs must be declared at session creation; the still request in capture()
            // can only target the reader because its surface is listed here.
            camera.createCaptureSession(Arrays.asList(viewSurface, reader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession configured) {
                    synchronized (VaultCamera.this) { if (closed) { configured.close(); return; } session = configured; }
                    try {
                        // The repeating preview targets only the view, so the reader receives
                        // frames solely from the still capture.
                        CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        request.addTarget(viewSurface);
                        if (continuousFocus) request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        configured.setRepeatingRequest(request.build(), null, handler);
                        mainActivity.runOnUiThread(() -> { if (current()) shutter.setEnabled(true); });
                    } catch (Exception e) { problem(); }
                }
                @Override public void onConfigureFailed(CameraCaptureSession failed) { failed.close(); problem(); }
            }, handler);
        } catch (Exception e) { problem(); }
    }

    int rotationDegrees() {
        // Converts the display's rotation constant to degrees; unknown values count as 0.
        switch (mainActivity.getDisplay().getRotation()) {
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default: return 0;
        }
    }

    void transform() {
        if (previewSize == null || preview.getWidth() == 0 || preview.getHeight() == 0) return;
        int width = preview.getWidth();
        int height = preview.getHeight();
        int rotation = rotationDegrees();
        Matrix matrix = new Matrix();
        RectF view = new RectF(0, 0, width, height);
        // Width and height are swapped, since the buffer is treated as rotated 90 degrees relative
        // to the view.
        RectF buffer = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = view.centerX();
        float centerY = view.centerY();
        if (rotation == 90 || rotation == 270) {
            buffer.offset(centerX - buffer.centerX(), centerY - buffer.centerY());
            matrix.setRectToRect(view, buffer, Matrix.ScaleToFit.FILL);
            // Uses the larger scale so the preview fills the view and crops rather than
            // letterboxes.
            float scale = Math.max(height / (float) previewSize.getHeight(), width / (float) previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(rotation == 90 ? -90f : 90f, centerX, centerY);
        } else {
            if (rotation == 180) matrix.postRotate(180f, centerX, centerY);
            float bufferRatio = previewSize.getHeight() / (float) previewSize.getWidth();
            float viewRatio = width / (float) height;
            // Example: previewSize 1440x1080 gives bufferRatio 0.75; a 1080x1920 view gives
            // viewRatio 0.5625, so x is scaled by 0.75 / 0.5625 ≈ 1.33.
            if (viewRatio > bufferRatio) matrix.postScale(1f, viewRatio / bufferRatio, centerX, centerY);
            else matrix.postScale(bufferRatio / viewRatio, 1f, centerX, centerY);
        }
        preview.setTransform(matrix);
    }

    void capture() {
        // Needs an open session and device, and ignores repeated taps once capturing is set.
        if (!current() || capturing || session == null || camera == null) return;
        capturing = true;
        shutter.setEnabled(false);
        shutter.setText("Taking photo…");
        // JPEG rotation relative to the display. A sensor at 90 with rotation 0 gives 90, and with
        // rotation 270 gives (90 - 270 + 360) % 360 = 180.
        int jpegOrientation = (sensorOrientation - rotationDegrees() + 360) % 360;
        // Builds and sends the request on the camera thread. The closed check covers close()
        // running after this post but before it executes.
        handler.post(() -> {
            try {
                if (closed) return;
                CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                request.addTarget(reader.getSurface());
                request.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);
                request.set(CaptureRequest.JPEG_QUALITY, (byte) 90);
                if (continuousFocus) request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                session.capture(request.build(), new CameraCaptureSession.CaptureCallback() {
                    @Override public void onCaptureFailed(CameraCaptureSession sessionCapture, CaptureRequest captureRequest, CaptureFailure failure) { problem(); }
                }, handler);
            } catch (Exception e) { problem(); }
        });
        // Watchdog: if no image has been delivered within 15 seconds, the attempt is treated as
        // failed. close() removes this callback once a photo arrives.
        handler.postDelayed(() -> { if (!closed && capturing) problem(); }, 15000);
    }

    /**
     * Callable from any thread. Only the first call while open closes the camera, and the toast
     * appears only if the vault is still unlocked on this generation.
     */
    void problem() {
        mainActivity.runOnUiThread(() -> {
            if (!closed) {
                close();
                if (vault.unlocked() && vault.generation == generation)
                    mainActivity.toast("Camera unavailable. Try again or choose a photo already on your phone.");
            }
        });
    }

    /**
     * Idempotent. Releases the session before the device, then the reader and surface, drops
     * pending handler work, and stops the thread. It then dismisses the dialog and unregisters
     * from the vault only if it is still the registered camera.
     */
    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        if (session != null) { session.close(); session = null; }
        if (camera != null) { camera.close(); camera = null; }
        if (reader != null) { reader.close(); reader = null; }
        if (viewSurface != null) { viewSurface.release(); viewSurface = null; }
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (thread != null) { thread.quitSafely(); thread = null; }
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        if (vault.camera == this) vault.camera = null;
    }
}
