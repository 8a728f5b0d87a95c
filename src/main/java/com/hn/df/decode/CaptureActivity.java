/*
 * A scan screen that feeds camera preview frames, or a picked image, to a decode thread and
 * returns the outcome to the calling activity. onCreate starts a license check, reads crop
 * settings and extras, and requests permissions. surfaceCreated opens the camera and asks for the
 * first frame once no permission request is pending. Each frame becomes a BiImage handed to a new
 * DecodeDataThread. A failure asks for another frame until a timeout counted from the first
 * request. A success saves the bitmap to a temp folder and returns its path. The decoding flag and
 * decodeStartTime are shared between the surface callbacks and the decode callbacks.
 */
package com.hn.df.decode;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Toast;

import com.hn.commonauthority.AppRegister;
import com.hn.df.decode.scaning.camera.CameraManager;
import com.hn.df.decode.scaning.camera.PreviewFrameShotListener;
import com.hn.df.decode.scaning.camera.Size;
import com.hn.df.decode.scaning.decode.DecodeDataListener;
import com.hn.df.decode.scaning.decode.DecodeDataThread;
import com.hn.df.decode.scaning.util.DocumentUtil;
import com.hn.df.decode.scaning.util.SoundHelper;
import com.hn.df.decode.scaning.view.CaptureView;
import com.hn.df.decode.utils.FileUtil;
import com.velbevio.common.BiImage;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class CaptureActivity extends Activity implements
        SurfaceHolder.Callback, PreviewFrameShotListener,
        DecodeDataListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Result extra that holds the saved image path, or an empty string on timeout.
     */
    public static final String EXTRA_BITMAP = "bitmap";
    /**
     * Result extra that is true after a decode succeeds and false on timeout.
     */
    public static final String EXTRA_RESULT = "result";
    private static final long VIBRATE_DURATION_MS = 200L;
    private static final int REQUEST_PICK_IMAGE = 0;
    /**
     * Ten seconds, measured from decodeStartTime to the moment a failed decode is reported.
     */
    private static final long DECODE_TIMEOUT_MS = 10 * 1000L;
    private SurfaceView surfaceView;
    private CaptureView captureView;
    private CheckBox flashCheckBox;
    private ImageButton backButton;
    private Button albumButton;

    private CameraManager cameraManager;
    private DecodeDataThread decodeThread;
    /**
     * Computed from the overlay frame on the first preview frame and kept for the life of the
     * activity.
     */
    private Rect cropRect = null;

    /**
     * True while a decode thread runs. It stops surfaceCreated from starting a second frame
     * request and timer while a decode is still in progress.
     */
    private boolean decoding = false;
    private boolean cropping = false;
    private int topCrop = 0;
    private int bottomCrop = 0;
    private int leftCrop = 0;
    private int rightCrop = 0;

    /**
     * Successful scans are saved here, and onCreate can empty the folder.
     */
    private String tempDir = Environment.getExternalStorageDirectory() + "/fpTemp/";

    private String[] requiredPermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
    private long decodeStartTime = 0;
    /**
     * While true, surfaceCreated returns without opening the camera; onRequestPermissionsResult
     * clears it and starts the camera itself.
     */
    private boolean permissionPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        surfaceView = (SurfaceView) findViewById(R.id.sv_preview);
        captureView = (CaptureView) findViewById(R.id.cv_capture);
        flashCheckBox = (CheckBox) findViewById(R.id.cb_capture_flash);
        // The box starts disabled and hidden; surfaceCreated enables it only when the camera
        // reports a flashlight.
        flashCheckBox.setOnCheckedChangeListener(this);
        flashCheckBox.setEnabled(false);
        flashCheckBox.setVisibility(View.GONE);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        albumButton = (Button) findViewById(R.id.btn_album);
        albumButton.setOnClickListener(this);
        albumButton.setVisibility(View.GONE);
        surfaceView.getHolder().addCallback(this);
        cameraManager = new CameraManager(this);
        cameraManager.setPreviewFrameShotListener(this);
        Intent intent = getIntent();
        // The license check runs asynchronously and does not hold up scanning; its exit button
        // finishes this activity.
        verifyLicense(intent.getStringExtra("lic_code"));
        cropping = intent.getBooleanExtra("isCropping", false);
        topCrop = intent.getIntExtra("topCrop", 0);
        bottomCrop = intent.getIntExtra("bottomCrop", 0);
        leftCrop = intent.getIntExtra("leftCrop", 0);
        rightCrop = intent.getIntExtra("rightCrop", 0);
        // Defaults to true, so every launch deletes earlier scan files unless the caller passes
        // false.
        boolean isDelete = intent.getBooleanExtra("isDelete", true);
        // Crop settings are handed over before the camera is opened in surfaceCreated.
        cameraManager.setCropping(cropping, topCrop, bottomCrop, leftCrop, rightCrop);
        // Permissions are requested and the camera waits for the result before it starts from
        // surfaceCreated.
        if (!checkPermissions()) {
            permissionPending = true;
            requestPermissions(requiredPermissions, 1);
        }
        if (isDelete)
            clearTempFiles();
        Log.e("devlog", "Android版本：" + Build.VERSION.SDK_INT);
    }

    /**
     * Returns false if any one of the three permissions is missing, and then all three are
     * requested together.
     */
    private boolean checkPermissions() {
        for (String permission : requiredPermissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * Deletes only the direct entries of the folder. File.delete fails without an exception on a
     * non-empty subfolder, so such folders remain.
     */
    private void clearTempFiles() {
        File dir = new File(tempDir);
        if (dir.exists()) {
            String[] strings = dir.list();
            if (strings != null && strings.length > 0) {
                for (String name : strings) {
                    File tempFile = new File(dir, name);
                    tempFile.delete();
                }
            }
        }
    }

    /**
     * Compresses the NV21 preview data to JPEG at quality 100 and decodes it as RGB_565. Only the
     * width and height of previewFrameRect are used, always from the origin; for example, a frame
     * rect of (100,50)-(500,350) takes the region (0,0)-(400,300).
     */
    public Bitmap getPriviewPic(byte[] data,
                                Size previewSize, Rect previewFrameRect) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        YuvImage yuvImage = new YuvImage(data,
                ImageFormat.NV21, previewSize.width, previewSize.height, null);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, previewFrameRect.width(),
                previewFrameRect.height()), 100, outputStream);
        byte[] rawImage = outputStream.toByteArray();
        BitmapFactory.Options options1 = new BitmapFactory.Options();
        options1.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length,
                options1);
    }

    /**
     * A picked image goes through the same BiImage conversion as a camera frame, after any running
     * decode is cancelled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK_IMAGE
                && resultCode == Activity.RESULT_OK && data != null) {
            String path = DocumentUtil.getPath(this, data.getData());
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                if (decodeThread != null) {
                    decodeThread.cancel();
                }
                // One ARGB int per pixel; a 1920x1080 image needs 2,073,600 ints, about 8 MB.
                int[] tmp = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(tmp, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),
                        bitmap.getHeight());
                // The pixels are passed as the int array, and the byte data is left null.
                BiImage data1 = new BiImage();
                data1.setChannel(3);
                data1.setData(null);
                data1.setPixels(tmp);
                data1.setDept(24);
                data1.setHeight(bitmap.getHeight());
                data1.setWidth(bitmap.getWidth());
                decodeThread = new DecodeDataThread(data1, bitmap,
                        this);
                decoding = true;
                decodeThread.execute();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            cameraManager.enableFlashlight();
        } else {
            cameraManager.disableFlashlight();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.btn_album) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back finishes without setting a result, so the caller gets the default RESULT_CANCELED; the
     * back button does the same.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDecodeSuccess(int rect, Bitmap bitmap) {
    }

    /**
     * Vibrates, saves the bitmap under a name made from the current time in milliseconds, and
     * returns that path with EXTRA_RESULT true.
     */
    @Override
    public void onDecodeSuccess(boolean code, Bitmap bitmap) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_DURATION_MS);
        decoding = false;
        String fpTempPath = tempDir + System.currentTimeMillis() + ".jpg";
        FileUtil.saveBitmap(bitmap, fpTempPath);
        Intent intent = new Intent();
        intent.putExtra(EXTRA_RESULT, true);
        intent.putExtra(EXTRA_BITMAP, fpTempPath);
        setResult(RESULT_OK, intent);
        SoundHelper.playSystemNotification(this);
        finish();
    }

    /**
     * The timeout is checked only when a decode fails. With decodeStartTime at t, a failure at
     * t+9000 ms asks for the next frame and so continues the frame-decode loop. A failure at
     * t+10001 ms ends the activity with EXTRA_RESULT false, still under RESULT_OK.
     */
    @Override
    public void onDecodeFailed() {
        decoding = false;
        if (System.currentTimeMillis() - decodeStartTime > DECODE_TIMEOUT_MS) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_RESULT, false);
            intent.putExtra(EXTRA_BITMAP, "");
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        cameraManager.requestPreviewFrameShot();
    }

    @Override
    public void onPreviewFrame(Bitmap data, Size previewSize) {

        // Only one decode thread is kept: any earlier one is cancelled before its reference is
        // replaced.
        if (decodeThread != null) {
            decodeThread.cancel();
        }
        if (cropRect == null) {
            cropRect = cameraManager.getPreviewFrameRect(
                    captureView.getFrameRect());
        }
        Log.e("devlog", "bitmap:" + data.getWidth() + ", " + data.getHeight());
        int[] tmp = new int[data.getWidth() * data.getHeight()];
        data.getPixels(tmp, 0, data.getWidth(), 0, 0, data.getWidth(),
                data.getHeight());
        BiImage data1 = new BiImage();
        data1.setChannel(3);
        data1.setData(null);
        data1.setPixels(tmp);
        data1.setDept(24);
        data1.setHeight(data.getHeight());
        data1.setWidth(data.getWidth());

        decodeThread = new DecodeDataThread(data1, data,
                this);
        decoding = true;
        decodeThread.execute();
    }

    /**
     * Request code 1 matches the request made in onCreate. If the surface already exists, its
     * surfaceCreated call returned early, so it is called again here to start the camera. The
     * grant results are not read, so a denied camera simply ends in the failure toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            for (int grantResult : grantResults) {
            }
            permissionPending = false;
            if (surfaceView.getHolder().getSurface().isValid()) {
                surfaceCreated(surfaceView.getHolder());
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    /**
     * If the camera cannot be opened, it shows a toast and finishes. When no decode is running, it
     * resets the timeout clock and requests the first frame. When a decode is running, that
     * decode's callback continues the loop instead.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (permissionPending) {
            return;
        }
        cameraManager.initCamera(holder);
        if (!cameraManager.isCameraAvailable()) {
            Toast.makeText(this, R.string.capture_camera_failed,
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (cameraManager.isFlashlightAvailable()) {
            flashCheckBox.setEnabled(true);
        }
        cameraManager.startPreview();
        if (!decoding) {
            decodeStartTime = System.currentTimeMillis();
            cameraManager.requestPreviewFrameShot();
        }
    }

    /**
     * The preview is stopped and the decode cancelled before the camera is released.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        cameraManager.stopPreview();
        if (decodeThread != null)
            decodeThread.cancel();
        cameraManager.release();
    }

    private void verifyLicense(String lic_code) {

        final AppRegister register = new AppRegister(this, lic_code);
        // DEBUG is static, so this turns on logging for every AppRegister. It is set after the
        // constructor, so a dialog for an empty code is shown before logging starts.
        AppRegister.DEBUG = true;

        register.setDialogListener(new AppRegister.ProgressDialogListener() {

            @Override
            public void onExitDialog() {

                register.closeDialog(CaptureActivity.this);
            }
        });
    }

    /**
     * Encodes the whole bitmap as a quality-100 JPEG.
     */
    private byte[] toJpegBytes(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        return outputStream.toByteArray();
    }
}
