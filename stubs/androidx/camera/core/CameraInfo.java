// Stand-in for CameraX camera-core (not served): only the members the scanner uses.
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    LiveData<CameraState> getCameraState();
}
