// Stand-in for what the device camera sees (not served): Robolectric's ShadowCamera delivering the picture the run supplies.
package shadow.scanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * A one-shot preview callback gets, one frame interval later, the picture named by the system
 * property camera.picture, scaled to the preview size and encoded as NV21. Without a picture the
 * camera delivers no frame.
 */
@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
    public static final String PICTURE_PROPERTY = "camera.picture";
    private static final long FRAME_INTERVAL_MS = 100;

    @RealObject
    private Camera camera;
    private Camera.PreviewCallback pending;

    @Implementation
    @Override
    protected void setOneShotPreviewCallback(final Camera.PreviewCallback callback) {
        super.setOneShotPreviewCallback(callback);
        pending = callback;
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pending != callback || !isPreviewing() || isReleased()) {
                    return;
                }
                Bitmap picture = BitmapFactory.decodeFile(System.getProperty(PICTURE_PROPERTY, ""));
                // Without a readable picture the callback is never called, whereas a real camera
                // would hand it its next preview frame.
                if (picture == null) {
                    return;
                }
                pending = null;
                Camera.Size size = camera.getParameters().getPreviewSize();
                // Frames are always NV21 at the preview size, whatever preview format the
                // parameters name; a real camera delivers the configured format.
                callback.onPreviewFrame(toNv21(Bitmap.createScaledBitmap(picture, size.width, size.height, true)),
                        camera);
            }
        }, FRAME_INTERVAL_MS);
    }

    private static byte[] toNv21(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = argb[y * width + x];
                int r = (p >> 16) & 0xff;
                int g = (p >> 8) & 0xff;
                int b = p & 0xff;
                nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    nv21[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }
}
