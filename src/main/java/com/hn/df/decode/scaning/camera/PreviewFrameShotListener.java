/*
 * Callback that receives one converted preview frame and the camera's preview size.
 */
package com.hn.df.decode.scaning.camera;

import android.graphics.Bitmap;

/**
 * Receives the one preview frame asked for with CameraManager.requestPreviewFrameShot().
 */
public interface PreviewFrameShotListener {

    void onPreviewFrame(Bitmap data, Size previewSize);
}
