// Stand-in for CameraX camera-core (not served): only the members the scanner uses.
package androidx.camera.core;

public final class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;

    private Preview(int ratio, int rotation) {
        super(ratio, rotation);
    }

    /** Where the preview frames are shown (a PreviewView). */
    public interface SurfaceProvider {
    }

    /**
     * Only stores the provider; in CameraX, onSurfaceRequested receives the surfaces that frames
     * are drawn into.
     */
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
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

        public Preview build() {
            return new Preview(ratio, rotation);
        }
    }
}
