// Stand-in for CameraX camera-core (not served): only the members the scanner uses.
package androidx.camera.core;

public abstract class UseCase {
    private final int targetAspectRatio;
    private final int targetRotation;
    private boolean bound;

    UseCase(int targetAspectRatio, int targetRotation) {
        this.targetAspectRatio = targetAspectRatio;
        this.targetRotation = targetRotation;
    }

    public int getTargetRotation() {
        return targetRotation;
    }

    /** Called by ProcessCameraProvider when the use case is bound to or unbound from a camera. */
    public void setBound(boolean bound) {
        this.bound = bound;
    }

    boolean isBound() {
        return bound;
    }
}
