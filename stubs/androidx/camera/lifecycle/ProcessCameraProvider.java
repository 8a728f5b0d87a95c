// Stand-in for CameraX camera-lifecycle (not served): one back camera whose state follows the
// lifecycle it is bound to (OPEN while started, CLOSED when stopped or unbound).
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ProcessCameraProvider {
    private static ProcessCameraProvider instance;

    private final List<UseCase> bound = new ArrayList<>();
    private BackCamera camera;

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (instance == null) {
            instance = new ProcessCameraProvider();
        }
        // Already completed here; CameraX completes it once camera initialisation finishes.
        return Futures.immediateFuture(instance);
    }

    /**
     * No main-thread check here, unlike CameraX, which throws IllegalStateException off the main
     * thread.
     */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        // Only a back camera exists, so a front selector always throws; CameraX throws only when
        // no matching camera is present.
        if (selector.getLensFacing() != CameraSelector.LENS_FACING_BACK) {
            throw new IllegalArgumentException("No available camera can be found");
        }
        if (camera == null || camera.owner != owner) {
            unbindAll();
            camera = new BackCamera(owner);
        }
        for (UseCase useCase : useCases) {
            useCase.setBound(true);
        }
        bound.addAll(Arrays.asList(useCases));
        return camera;
    }

    public void unbindAll() {
        for (UseCase useCase : bound) {
            useCase.setBound(false);
        }
        bound.clear();
        if (camera != null) {
            camera.close();
            camera = null;
        }
    }

    private static final class BackCamera implements Camera, CameraInfo, LifecycleEventObserver {
        final LifecycleOwner owner;
        final MutableLiveData<CameraState> state = new MutableLiveData<>(CameraState.create(CameraState.Type.PENDING_OPEN));

        BackCamera(LifecycleOwner owner) {
            this.owner = owner;
            owner.getLifecycle().addObserver(this);
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_START) {
                state.setValue(CameraState.create(CameraState.Type.OPENING));
                state.setValue(CameraState.create(CameraState.Type.OPEN));
            } else if (event == Lifecycle.Event.ON_STOP) {
                state.setValue(CameraState.create(CameraState.Type.CLOSED));
            }
        }

        void close() {
            owner.getLifecycle().removeObserver(this);
            state.setValue(CameraState.create(CameraState.Type.CLOSED));
        }

        @Override
        public CameraInfo getCameraInfo() {
            return this;
        }

        @Override
        public LiveData<CameraState> getCameraState() {
            return state;
        }
    }
}
