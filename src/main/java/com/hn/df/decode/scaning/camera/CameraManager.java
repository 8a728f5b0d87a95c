/*
 * Drives the old android.hardware.Camera API for the scanner. initCamera opens the default camera
 * onto a surface, startPreview and stopPreview switch the preview on and off, and
 * requestPreviewFrameShot asks for exactly one frame. That frame arrives in onPreviewFrame, where
 * it is cropped if cropping is set, converted from NV21 to an ARGB Bitmap and passed to the
 * listener, so every further frame needs a new request. The previewing flag stops the start and
 * stop calls from being sent twice, and release frees the camera.
 */
package com.hn.df.decode.scaning.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.List;

/**
 * Camera1 wrapper of the scanner: opens the back camera on a SurfaceHolder, runs the preview and
 * hands single preview frames, converted from NV21 to a Bitmap and cropped if asked, to the
 * PreviewFrameShotListener.
 */
public class CameraManager implements Camera.PreviewCallback {
    private static final String TAG = "CameraManager";

    private final Context context;
    private Camera camera;
    /**
     * True between startPreview and stopPreview or release; frame requests are ignored while it is
     * false.
     */
    private boolean previewing = false;
    private PreviewFrameShotListener previewFrameShotListener;
    /**
     * The margins are used only when this is true and they leave at least one pixel in each
     * direction.
     */
    private boolean cropping = false;
    private int topCrop;
    private int bottomCrop;
    private int leftCrop;
    private int rightCrop;

    public CameraManager(Context context) {
        this.context = context;
    }

    public void setPreviewFrameShotListener(PreviewFrameShotListener listener) {
        this.previewFrameShotListener = listener;
    }

    /**
     * Margins in preview-frame pixels cut from each frame before it is handed on.
     */
    public void setCropping(boolean cropping, int top, int bottom, int left, int right) {
        this.cropping = cropping;
        this.topCrop = top;
        this.bottomCrop = bottom;
        this.leftCrop = left;
        this.rightCrop = right;
    }

    public void initCamera(SurfaceHolder holder) {
        try {
            // Camera.open() with no id opens the first back-facing camera and returns null on a
            // device without one, which leaves isCameraAvailable false.
            camera = Camera.open();
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                // The activity is portrait, the sensor landscape
                camera.setDisplayOrientation(90);
            }
        } catch (Exception e) {
            // Any failure, such as another app holding the camera, leaves camera null, so all
            // later calls do nothing.
            Log.e(TAG, "initCamera: " + e);
            if (camera != null) {
                camera.release();
            }
            camera = null;
        }
    }

    public boolean isCameraAvailable() {
        return camera != null;
    }

    public boolean isFlashlightAvailable() {
        if (camera == null) {
            return false;
        }
        // Devices without a flash return null here, and the check below treats that as no torch.
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void enableFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void disableFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String mode) {
        // Does nothing before the camera is opened or on devices without a torch mode.
        if (isFlashlightAvailable()) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Clearing the one-shot callback first keeps a pending frame request from firing after
            // the preview stops.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    public void release() {
        if (camera != null) {
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    /**
     * Asks the camera for the next preview frame; it arrives once in onPreviewFrame.
     */
    public void requestPreviewFrameShot() {
        if (camera != null && previewing) {
            // The camera drops a one-shot callback after delivering one frame.
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (previewFrameShotListener == null || data == null) {
            return;
        }
        // The frame data always covers the full preview size; cropping only picks the region that
        // is converted.
        Camera.Size size = cam.getParameters().getPreviewSize();
        int left = 0, top = 0, width = size.width, height = size.height;
        // Example: a 1280x720 frame with left and right margins of 200 is converted from x 200
        // with width 880. Margins that add up to 1280 or more are ignored and the whole frame is
        // used.
        if (cropping && leftCrop + rightCrop < size.width && topCrop + bottomCrop < size.height) {
            left = leftCrop;
            top = topCrop;
            width = size.width - leftCrop - rightCrop;
            height = size.height - topCrop - bottomCrop;
        }
        Bitmap bitmap = Bitmap.createBitmap(nv21ToArgb(data, size.width, size.height, left, top, width, height),
                width, height, Bitmap.Config.ARGB_8888);
        // The size passed on is the full preview size; the bitmap's own width and height give the
        // cropped size.
        previewFrameShotListener.onPreviewFrame(bitmap, new Size(size.width, size.height));
    }

    /**
     * Maps a rect of the (portrait) screen onto the (landscape) preview frame.
     */
    public Rect getPreviewFrameRect(Rect viewFrame) {
        if (camera == null || viewFrame == null) {
            return null;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The preview is rotated 90 degrees, so the screen's y axis maps to the frame's x axis and
        // the other way round. With a 1080x1920 screen and a 1920x1080 preview, a view top of 480
        // gives frame left 480*1920/1920 = 480.
        return new Rect(viewFrame.top * size.width / metrics.heightPixels,
                viewFrame.left * size.height / metrics.widthPixels,
                viewFrame.bottom * size.width / metrics.heightPixels,
                viewFrame.right * size.height / metrics.widthPixels);
    }

    /**
     * ARGB pixels of a region of an NV21 frame (full-size Y plane, then interleaved V/U at half
     * resolution), ITU-R BT.601.
     */
    private static int[] nv21ToArgb(byte[] nv21, int frameWidth, int frameHeight,
                                    int left, int top, int width, int height) {
        int[] argb = new int[width * height];
        // The interleaved V/U plane starts directly after the width*height luma bytes.
        int uvStart = frameWidth * frameHeight;
        for (int y = 0; y < height; y++) {
            int fy = top + y;
            for (int x = 0; x < width; x++) {
                int fx = left + x;
                // Luma is shifted so that video-range black (16) becomes 0, and values below that
                // are clamped to 0.
                int lum = Math.max((nv21[fy * frameWidth + fx] & 0xff) - 16, 0);
                // One V/U pair covers a 2x2 block, found at chroma row fy>>1 and even column
                // fx&~1, so pixels 4 and 5 of a row share the pair at offset 4.
                int uv = uvStart + (fy >> 1) * frameWidth + (fx & ~1);
                // NV21 stores V before U in each pair.
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                // BT.601 coefficients in fixed point with 10 fractional bits: 1192/1024 ≈ 1.164
                // and 1634/1024 ≈ 1.596, and >>10 divides by 1024. For example lum 219 with u = v
                // = 0 gives 261048 >> 10 = 254.
                int r = clamp((1192 * lum + 1634 * v) >> 10);
                int g = clamp((1192 * lum - 833 * v - 400 * u) >> 10);
                int b = clamp((1192 * lum + 2066 * u) >> 10);
                // Packed as opaque 0xAARRGGBB, the layout Bitmap.createBitmap expects for
                // ARGB_8888.
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
