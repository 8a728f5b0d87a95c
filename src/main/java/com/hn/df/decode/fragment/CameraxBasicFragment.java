/*
 * Runs one camera capture-and-decode session and returns the outcome to the calling activity.
 * After camera permission is granted, it binds a preview and still capture to the back camera.
 * Each time the camera reports OPEN, it waits 500 ms and takes a photo into a temp directory. The
 * middle half of each photo goes to a DecodeDataThread, which reports back through the
 * DecodeDataListener callbacks. A failure retakes the photo until 10 seconds have passed since the
 * camera opened, then returns result false; a success saves the bitmap and returns its path. The
 * isDecoding and cameraOpenTime fields are shared between the state observer and these callbacks,
 * so a second OPEN event does not start a parallel capture chain.
 */
package com.hn.df.decode.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.Image;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.common.util.concurrent.ListenableFuture;
import com.hn.commonauthority.AppRegister;
import com.hn.df.decode.R;
import com.hn.df.decode.scaning.decode.DecodeDataListener;
import com.hn.df.decode.scaning.decode.DecodeDataThread;
import com.hn.df.decode.scaning.util.SoundHelper;
import com.hn.df.decode.utils.FileUtil;
import com.velbevio.common.BiImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraxBasicFragment extends Fragment implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback, DecodeDataListener {
    /**
     * Request code matched in onRequestPermissionsResult; any other code is passed to the
     * superclass.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 1;
    private static final String DIALOG_TAG = "dialog";
    private ProcessCameraProvider cameraProvider;
    private PreviewView viewFinder;
    private ExecutorService executor;
    private DecodeDataThread decodeThread;
    private ImageCapture imageCapture;
    private ImageAnalysis imageAnalysis;

    private static String MIME_TYPE_JPEG = "image/jpeg";
    private static Double RATIO_4_3 = 4.0 / 3.0;
    private static Double RATIO_16_9 = 16.0 / 9.0;
    /**
     * Holds both the raw photos written by takePhoto and the decoded bitmaps written by
     * onDecodeSuccess; its direct entries are emptied by deleteTempFiles when the activity is
     * created.
     */
    private final String tempDir = Environment.getExternalStorageDirectory() + "/fpTemp/";
    private Camera camera = null;
    /**
     * Set when a capture chain starts and cleared by either decode callback; onCameraStateChanged
     * checks it so an OPEN event does not start a second chain while one is running.
     */
    private boolean isDecoding = false;
    /**
     * Refreshed on every transition to OPEN; onDecodeFailed measures its 10 second retry window
     * from this value.
     */
    private long cameraOpenTime = 0;

    public static CameraxBasicFragment newInstance() {
        return new CameraxBasicFragment();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        executor = Executors.newSingleThreadExecutor();
        // getStringExtra returns null when the launching intent has no "lic_code" extra, and that
        // null is passed to AppRegister unchanged.
        String licCode = getActivity().getIntent().getStringExtra("lic_code");
        registerApp(licCode);
        // Clears leftovers from earlier sessions before any new photo is written into tempDir.
        this.deleteTempFiles();
    }

    @Override
    public void onClick(final View view) {
        int id = view.getId();
        // The capture button has no action because photos are taken automatically by the state
        // observer and the retry loop.
        if (id == R.id.picture) {
            // 拍照按钮不做处理
        } else if (id == R.id.btn_back) {
            // cameraProvider stays null until bindCamera runs, so pressing back before the
            // provider future completes just finishes the activity. No result is set here, so the
            // caller receives the activity's default result.
            if (null != cameraProvider) {
                cameraProvider.unbindAll();
            }
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camerax_basic, container, false);
    }

    @Override
    public void onDecodeFailed() {
        isDecoding = false;
        // Retries as long as less than 10000 ms have passed since the camera opened. For example,
        // a failure 4 s after OPEN calls takePhoto again, while one at 11 s returns result false
        // with an empty "bitmap" extra. Both cases use RESULT_OK, so the caller must read the
        // "result" extra to tell them apart.
        if (System.currentTimeMillis() - cameraOpenTime > 10 * 1000) {
            Intent intent = new Intent();
            intent.putExtra("result", false);
            intent.putExtra("bitmap", "");
            getActivity().setResult(Activity.RESULT_OK, intent);
            // Unbinding before finish releases the camera use cases so no further OPEN events or
            // captures follow.
            cameraProvider.unbindAll();
            getActivity().finish();
        } else {
            takePhoto();
        }
    }


    @Override
    public void onDecodeSuccess(boolean result, Bitmap bitmap) {
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // A 200 ms vibration signals the successful decode.
        vibrator.vibrate(200);
        isDecoding = false;
        // A fresh millisecond-based name keeps the decoded image separate from the raw photo files
        // in the same directory. The path, not the bitmap itself, is returned in the "bitmap"
        // extra.
        String filePath = tempDir + System.currentTimeMillis() + ".jpg";
        FileUtil.saveBitmap(bitmap, filePath);
        Intent intent = new Intent();
        intent.putExtra("result", true);
        intent.putExtra("bitmap", filePath);
        getActivity().setResult(Activity.RESULT_OK, intent);

        SoundHelper.playSystemNotification(getContext());
        cameraProvider.unbindAll();
        getActivity().finish();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // Treats anything other than exactly one granted result as a denial, including an
            // empty array from a cancelled request. The error dialog then finishes the activity
            // when dismissed with OK.
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ErrorDialog.newInstance(getString(R.string.request_permission)).show(getChildFragmentManager(), DIALOG_TAG);
            } else {
                // Re-enters startCamera, whose permission check now passes and moves on to
                // binding.
                startCamera();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        view.findViewById(R.id.picture).setOnClickListener(this);
        view.findViewById(R.id.btn_back).setOnClickListener(this);

        viewFinder = view.findViewById(R.id.viewFinder);
        // COMPATIBLE mode makes PreviewView render through a TextureView instead of a SurfaceView.
        viewFinder.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);

        // Wait for the views to be properly laid out
        viewFinder.post(new Runnable() {
            @Override
            public void run() {
                startCamera();
            }
        });
    }

    /**
     * Posts to the UI thread so it can be called from any thread; it does nothing once the
     * fragment is detached from its activity.
     */
    private void showToast(final String message) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    private void requestCameraPermission() {
        // When the system says a rationale should be shown, the dialog asks first and its OK
        // button makes the permission request on this fragment's behalf.
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            new CameraxBasicFragment.ConfirmationDialog().show(getChildFragmentManager(), DIALOG_TAG);
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        }
    }


    /**
     * 拍照并对图片中间部分解码
     */
    private void takePhoto() {
        // Set again here because onDecodeFailed clears the flag just before it calls this method
        // to retry.
        isDecoding = true;
        // 创建时间戳命名的文件
        File file = new File(tempDir + System.currentTimeMillis() + ".jpg");
        // mkdirs is needed on the first capture of a session, because deleteTempFiles removes only
        // the files and leaves the directory as it is.
        file.getParentFile().mkdirs();
        // 创建output options 对象, 用于接收拍照后输出的图片内容
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(file).build();
        // 执行拍照
        imageCapture.takePicture(outputFileOptions, ContextCompat.getMainExecutor(Objects.requireNonNull(getActivity())), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onError(@NonNull final ImageCaptureException exception) {
                Log.d("zxg", Objects.requireNonNull(exception.toString()));
                Toast.makeText(getActivity(), "照片保存失败", Toast.LENGTH_SHORT).show();
                // Capture errors follow the same path as decode failures: a retake within the 10
                // second window, otherwise a negative result.
                onDecodeFailed();
            }

            @Override
            public void onImageSaved(@NonNull final ImageCapture.OutputFileResults outputFileResults) {
                Log.e("zxg", "outputFileResults uri:" + outputFileResults.getSavedUri());
                Uri uri = outputFileResults.getSavedUri();
                if (uri != null) {
                    try {
                        Bitmap orgImage = MediaStore.Images.Media.getBitmap(Objects.requireNonNull(getContext()).getContentResolver(), uri);
                        // 水平扫描,只裁取中间部分图片
                        Bitmap secondBitmap = Bitmap.createBitmap(orgImage, orgImage.getWidth() / 4, 0, orgImage.getWidth() / 2, orgImage.getHeight());
                        int[] pixelArray = new int[secondBitmap.getWidth() * secondBitmap.getHeight()];
                        // 从bitmap生成一维像素数组
                        secondBitmap.getPixels(pixelArray, 0, secondBitmap.getWidth(), 0, 0, secondBitmap.getWidth(), secondBitmap.getHeight());
                        BiImage image = new BiImage();
                        image.setChannel(3);
                        image.setData(null);
                        image.setPixels(pixelArray);
                        image.setDept(24);
                        image.setHeight(secondBitmap.getHeight());
                        image.setWidth(secondBitmap.getWidth());
                        // This fragment is passed as the listener, so the thread's outcome comes
                        // back through onDecodeSuccess or onDecodeFailed. The cropped bitmap goes
                        // along with the pixel data.
                        decodeThread = new DecodeDataThread(image, secondBitmap, CameraxBasicFragment.this);
                        isDecoding = true;
                        decodeThread.execute();
                    } catch (IOException e) {
                        // The IOException from loading the saved photo is rethrown unchecked on
                        // the main thread, so it ends the capture chain instead of triggering a
                        // retry.
                        throw new RuntimeException(e);
                    }
                }

            }
        });
    }

    private void deleteTempFiles() {
        File dir = new File(tempDir);
        if (dir.exists()) {
            // list() returns null when the path is not a readable directory, which is handled the
            // same way as an empty directory.
            String[] tempFiles = dir.list();
            if (tempFiles == null || tempFiles.length <= 0) {
                return;
            }
            // 删除临时目录中的文件
            for (String filename : tempFiles) {
                File file = new File(dir, filename);
                // Deletes only the direct entries, and each delete result is ignored. A
                // subdirectory that still contains files stays, because File.delete removes only
                // empty directories.
                file.delete();
            }
        }
    }

    private void registerApp(String lic_code) {
        final AppRegister appRegister = new AppRegister(getContext(), lic_code);
        // DEBUG is a static flag, so setting it here affects every AppRegister instance in the
        // process.
        AppRegister.DEBUG = true;
        // Uses the lambda so that when AppRegister signals its dialog, the dialog is closed
        // against the activity currently hosting this fragment.
        appRegister.setDialogListener(() -> closeRegisterDialog(appRegister));
    }

    private void closeRegisterDialog(AppRegister appRegister) {
        appRegister.closeDialog(getActivity());
    }

    /**
     * Displays an error message dialog.
     */
    public static class ErrorDialog extends DialogFragment {
        private static final String MESSAGE_KEY = "message";

        /**
         * The message is stored in the fragment arguments rather than a field, so it survives when
         * the system recreates the dialog.
         */
        public static ErrorDialog newInstance(final String message) {
            final ErrorDialog dialog = new ErrorDialog();
            final Bundle args = new Bundle();
            args.putString(MESSAGE_KEY, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final Activity activity = getActivity();
            return new AlertDialog.Builder(activity).setMessage(getArguments().getString(MESSAGE_KEY)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int i) {
                    // Dismissing the error with OK ends the whole hosting activity, since the
                    // camera cannot run without permission.
                    activity.finish();
                }
            }).create();
        }
    }

    /**
     * Shows OK/Cancel confirmation dialog about camera permission.
     */
    public static class ConfirmationDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // The dialog is shown through the child fragment manager, so the parent fragment is
            // CameraxBasicFragment. Requesting through it routes the answer to that fragment's
            // onRequestPermissionsResult.
            final Fragment parentFragment = getParentFragment();
            return new AlertDialog.Builder(getActivity()).setMessage(R.string.request_permission).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    parentFragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    final Activity activity = parentFragment.getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            }).create();
        }
    }

    /**
     * Compares two {@code Size}s based on their areas.
     */
    public static class CompareSizesByArea implements Comparator<Size> {

        @Override
        public int compare(final Size lhs, final Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Saves a JPEG {@link Image} into the specified {@link File}.
     */
    public static class ImageSaver implements Runnable {

        /**
         * The JPEG image
         */
        private final Image image;
        /**
         * The file we save the image into.
         */
        private final File file;

        public ImageSaver(final Image image, final File file) {
            this.image = image;
            this.file = file;
        }

        @Override
        public void run() {
            // A JPEG Image carries its whole encoded file in plane 0. The bytes from the buffer's
            // position to its limit are copied out before the image is closed.
            final ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
            final byte[] bytes = new byte[byteBuffer.remaining()];
            byteBuffer.get(bytes);

            FileOutputStream output = null;
            try {
                output = new FileOutputStream(file);
                output.write(bytes);
            } catch (final IOException e) {
                e.printStackTrace();
            } finally {
                // Closing in finally returns the Image to its producer even when opening or
                // writing the file fails.
                image.close();
                if (null != output) {
                    try {
                        output.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void bindCamera(final ListenableFuture<ProcessCameraProvider> cameraProviderFuture) {
        try {
            // get() does not block here, because this method runs from the future's completion
            // listener.
            cameraProvider =
                    cameraProviderFuture.get();
            // Back camera
            CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
            // Preview
            @SuppressLint("RestrictedApi") Preview preview = new Preview.Builder()
                    .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                    .setTargetRotation(Surface.ROTATION_90)
                    .build();
            // The surface provider is attached before binding, so preview frames go to viewFinder
            // as soon as the camera opens.
            preview.setSurfaceProvider(viewFinder.getSurfaceProvider());
            // ImageCapture
            imageCapture =
                    new ImageCapture.Builder()
                            .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                            .setTargetRotation(Surface.ROTATION_90)
                            .build();
            imageAnalysis =
                    new ImageAnalysis.Builder()
                            .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                            .setTargetRotation(Surface.ROTATION_90)
                            .build();
            // Unbind use cases before rebinding
            cameraProvider.unbindAll();
            // Bind use cases to camera
            camera = cameraProvider.bindToLifecycle(getActivity(), cameraSelector, preview, imageCapture);
            observeCameraState();
        } catch (ExecutionException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void observeCameraState() {
        // The observer follows the view lifecycle, so state updates stop once this fragment's view
        // is destroyed.
        camera.getCameraInfo().getCameraState().observe(getViewLifecycleOwner(), cameraState -> {
            onCameraStateChanged(cameraState);
        });
    }

    /**
     * Only OPEN has an effect; the other states and the error codes are just logged. Each
     * transition into OPEN resets cameraOpenTime and starts a new capture chain unless one is
     * already running.
     */
    private void onCameraStateChanged(CameraState cameraState) {
        if (cameraState.getType() == CameraState.Type.PENDING_OPEN) {
            Log.e("zxg", "CameraState.Type.PENDING_OPEN");
        } else if (cameraState.getType() == CameraState.Type.OPENING) {
            Log.e("zxg", "CameraState.Type.OPENING");
        } else if (cameraState.getType() == CameraState.Type.OPEN) {
            cameraOpenTime = System.currentTimeMillis();
            // The flag is set before the thread starts, so another OPEN event that arrives during
            // the 500 ms wait does not start a second chain.
            if (!isDecoding) {
                isDecoding = true;
                // The delay runs on a separate thread so the main thread is not blocked while the
                // camera settles.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // 延迟500毫秒后拍照
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        takePhoto();
                    }
                }).start();
            }

            Log.e("zxg", "CameraState.Type.OPEN");
        } else if (cameraState.getType() == CameraState.Type.CLOSING) {
            Log.e("zxg", "CameraState.Type.CLOSING");
        } else if (cameraState.getType() == CameraState.Type.CLOSED) {
            Log.e("zxg", "CameraState.Type.CLOSED");
        }

        // The error is checked on its own after the type, because an error can come with any
        // state, including OPEN.
        if (cameraState.getError() != null) {
            int errorType = cameraState.getError().getCode();
            if (errorType == CameraState.ERROR_STREAM_CONFIG) {
                Log.e("zxg", "CameraState.ERROR_STREAM_CONFIG");
            } else if (errorType == CameraState.ERROR_CAMERA_IN_USE) {
                Log.e("zxg", "CameraState.ERROR_CAMERA_IN_USE");
            } else if (errorType == CameraState.ERROR_OTHER_RECOVERABLE_ERROR) {
                Log.e("zxg", "CameraState.ERROR_OTHER_RECOVERABLE_ERROR");
            } else if (errorType == CameraState.ERROR_CAMERA_DISABLED) {
                Log.e("zxg", "CameraState.ERROR_CAMERA_DISABLED");
            } else if (errorType == CameraState.ERROR_CAMERA_FATAL_ERROR) {
                Log.e("zxg", "CameraState.ERROR_CAMERA_FATAL_ERROR");
            } else if (errorType == CameraState.ERROR_DO_NOT_DISTURB_MODE_ENABLED) {
                Log.e("zxg", "CameraState.ERROR_DO_NOT_DISTURB_MODE_ENABLED");
            }
        }
    }

    private int selectAspectRatio(int width, int height) {
        // Dividing the longer side by the shorter makes the result independent of orientation. For
        // 1920 by 1080 the ratio is about 1.778, which is 0 away from 16:9 and 0.444 away from
        // 4:3, so 16:9 is chosen; 640 by 480 gives 1.333 and picks 4:3. A tie goes to 4:3 because
        // of <=.
        double previewRatio = (double) Math.max(width, height) / Math.min(width, height);
        Log.e("zxg", "previewRatio:" + previewRatio);
        if (Math.abs(previewRatio - RATIO_4_3) <= Math.abs(previewRatio - RATIO_16_9)) {
            return AspectRatio.RATIO_4_3;
        } else {
            return AspectRatio.RATIO_16_9;
        }
    }

    private void startCamera() {
        Log.e("zxg", "camerax enter");
        // Without permission it only starts the request; the grant result calls this method again
        // through onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
            return;
        }
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(getActivity());
        // The listener runs on the main executor, so binding and attaching the observer happen on
        // the UI thread.
        cameraProviderFuture.addListener(() -> {
            // CameraProvider
            bindCamera(cameraProviderFuture);
        }, ContextCompat.getMainExecutor(getActivity()));
    }

    /**
     * This overload of the listener has an empty body; results reported with a boolean go to the
     * other onDecodeSuccess.
     */
    @Override
    public void onDecodeSuccess(final int rect, final Bitmap bitmap) {

    }
}
