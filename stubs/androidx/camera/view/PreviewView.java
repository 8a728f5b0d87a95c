// Stand-in for CameraX camera-view (not served): a plain frame where the preview would be shown.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    public enum ImplementationMode { PERFORMANCE, COMPATIBLE }

    private ImplementationMode implementationMode = ImplementationMode.PERFORMANCE;
    /**
     * Serves no surface requests, so no frames appear; CameraX's adds a SurfaceView or
     * TextureView.
     */
    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {
    };

    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImplementationMode(ImplementationMode mode) {
        this.implementationMode = mode;
    }

    public ImplementationMode getImplementationMode() {
        return implementationMode;
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }
}
