// Stand-in for CameraX camera-core (not served): only the members the scanner uses.
package androidx.camera.core;

public interface Camera {
    CameraInfo getCameraInfo();
}
