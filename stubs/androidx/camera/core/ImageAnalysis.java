// Stand-in for CameraX camera-core (not served): only the members the scanner uses.
package androidx.camera.core;

public final class ImageAnalysis extends UseCase {
    private ImageAnalysis(int ratio, int rotation) {
        super(ratio, rotation);
    }

    public static final class Builder {
        private int ratio = AspectRatio.RATIO_4_3;
        /**
         * Defaults to 0 in this stub, unlike CameraX, which takes the default display's rotation
         * when none is set.
         */
        private int rotation = 0;

        public Builder setTargetAspectRatio(int ratio) {
            this.ratio = ratio;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(ratio, rotation);
        }
    }
}
