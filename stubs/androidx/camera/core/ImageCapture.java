// Stand-in for CameraX camera-core (not served): takePicture writes the picture the run supplies
// (path in the system property camera.picture) as a JPEG to the requested file.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    /** The system property naming the picture the camera sees. */
    public static final String PICTURE_PROPERTY = "camera.picture";
    /**
     * This is a fixed delay on the main looper before the callback, whereas a CameraX capture
     * takes as long as the camera needs.
     */
    private static final long CAPTURE_MS = 200;

    private ImageCapture(int ratio, int rotation) {
        super(ratio, rotation);
    }

    public void takePicture(OutputFileOptions options, Executor executor, final OnImageSavedCallback callback) {
        final File file = options.file;
        ImageCaptureException error = null;
        try {
            String picture = System.getProperty(PICTURE_PROPERTY, "");
            Bitmap bitmap = isBound() ? BitmapFactory.decodeFile(picture) : null;
            if (bitmap == null) {
                throw new IOException(isBound() ? "camera sees no picture: " + picture : "not bound to a camera");
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Written as decoded, ignoring target ratio and rotation, which CameraX applies by
                // cropping and recording orientation.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
        } catch (IOException e) {
            error = new ImageCaptureException("capture failed: " + e.getMessage(), e);
        }
        final ImageCaptureException failure = error;
        final Executor callbackExecutor = executor;
        // a capture takes a moment on the device clock before its callback runs
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            callback.onError(failure);
                        } else {
                            callback.onImageSaved(new OutputFileResults(Uri.fromFile(file)));
                        }
                    }
                });
            }
        }, CAPTURE_MS);
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class OutputFileResults {
        private final Uri savedUri;

        OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        public Uri getSavedUri() {
            return savedUri;
        }
    }

    public static final class Builder {
        private int ratio = AspectRatio.RATIO_4_3;
        private int rotation = 0;

        public Builder setTargetAspectRatio(int ratio) {
            this.ratio = ratio;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(ratio, rotation);
        }
    }
}
