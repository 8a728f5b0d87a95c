/*
 * Drives the page check end to end under Robolectric: each test opens the home list, picks a mode
 * in its dialog, runs the scanner, the CameraX host or a picked file, then passes the returned
 * intent back to the home and builds the ResultActivity it starts. The picture the camera sees is
 * a PNG drawn here and named through the "camera.picture" system property, so it must be set
 * before the camera starts and is cleared after each test. Background decodes run inline on the
 * caller's thread, and timeouts are reached by advancing the paused main looper's clock.
 */
package com.hn.df.decode;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zx.datafingerprint.AppListActivity;
import com.zx.datafingerprint.ResultActivity;
import com.zx.datafingerprint.utils.SharedPreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page check from the home screen: the camera scan (CaptureActivity on Robolectric's camera,
 * which sees a picture made here), the photo (CameraxBasicFragment in CameraxActivity) and the
 * picked image, judged and shown in ResultActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerTest {
    /**
     * Holds the generated PNGs; each test's files are removed after it, so names only need to
     * differ within one test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // decodes run at once; their results still come through the main looper
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            // Replaces the AsyncTask pool so background work needs no extra threads to finish.
            @Override
            public void execute(Runnable command) {
                // Runs synchronously on the thread that called execute.
                command.run();
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the permission checks made by the scanner and camera activities find
        // them held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Cleared so a later test never opens a camera still pointed at this test's picture.
        System.clearProperty("camera.picture");
        // Undoes the executor override made in setUp.
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void scanOfPrintedPageShowsPassAndPicture() throws Exception {
        AppListActivity home = home();
        Intent scan = choose(home, com.zx.datafingerprint.R.id.tv_select_scan);
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // Must be set before startScanner, since the camera opens while the surface is being
        // created.
        System.setProperty("camera.picture", picture("printed.png", true));
        CaptureActivity capture = startScanner(scan);
        // Advances the paused main looper's clock by one second, running the decode result and the
        // scanner's finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(capture.isFinishing());
        Intent answer = shadowOf(capture).getResultIntent();
        // Defaults to false, so a missing extra also fails the check.
        assertTrue(answer.getBooleanExtra("result", false));
        assertTrue(new File(answer.getStringExtra("bitmap")).isFile());
        ResultActivity result = result(home, scan, answer);
        assertEquals("验证通过", text(result, com.zx.datafingerprint.R.id.result));
        assertEquals(View.VISIBLE, result.findViewById(com.zx.datafingerprint.R.id.result_image).getVisibility());
    }

    /**
     * Together with the checks below, this pins the timeout between 5 and 11 seconds of looper
     * time.
     */
    @Test
    public void scanOfBlankPageFailsAfterTimeout() throws Exception {
        AppListActivity home = home();
        Intent scan = choose(home, com.zx.datafingerprint.R.id.tv_select_scan);
        System.setProperty("camera.picture", picture("blank.png", false));
        CaptureActivity capture = startScanner(scan);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(!capture.isFinishing());
        // Brings the total to 11 seconds, past the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertTrue(capture.isFinishing());
        Intent answer = shadowOf(capture).getResultIntent();
        // Defaults to true, so only an explicit false passes.
        assertTrue(!answer.getBooleanExtra("result", true));
        assertEquals("验证失败！", text(result(home, scan, answer), com.zx.datafingerprint.R.id.result));
    }

    @Test
    public void photoOfPrintedPageShowsPass() throws Exception {
        AppListActivity home = home();
        Intent photo = choose(home, com.zx.datafingerprint.R.id.tv_select_photo);
        assertEquals(CameraxActivity.class.getName(), photo.getComponent().getClassName());
        System.setProperty("camera.picture", picture("printed.png", true));
        // Returns only after the first capture file has appeared, so the dialog check below
        // happens while the capture is running.
        CameraxActivity host = startCamerax(photo);
        // the licence check stays: an empty code shows its dialog, the photo is judged behind it
        assertEquals("序列号不能为空！", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(host.isFinishing());
        Intent answer = shadowOf(host).getResultIntent();
        assertTrue(new File(answer.getStringExtra("bitmap")).isFile());
        assertEquals("验证通过", text(result(home, photo, answer), com.zx.datafingerprint.R.id.result));
    }

    @Test
    public void blankPhotoFailsAfterTimeout() throws Exception {
        AppListActivity home = home();
        Intent photo = choose(home, com.zx.datafingerprint.R.id.tv_select_photo);
        System.setProperty("camera.picture", picture("blank.png", false));
        CameraxActivity host = startCamerax(photo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(!host.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertTrue(host.isFinishing());
        Intent answer = shadowOf(host).getResultIntent();
        assertTrue(!answer.getBooleanExtra("result", true));
        assertEquals("验证失败！", text(result(home, photo, answer), com.zx.datafingerprint.R.id.result));
    }

    @Test
    public void pickedImageOfPrintedPageIsJudged() throws Exception {
        AppListActivity home = home();
        Intent pick = choose(home, com.zx.datafingerprint.R.id.tv_select_local);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Stands in for what a content picker returns: an intent whose data is the chosen file's
        // URI.
        Intent picked = new Intent().setData(Uri.fromFile(new File(picture("photo.png", true))));
        ResultActivity result = result(home, pick, picked);
        assertEquals("验证通过", text(result, com.zx.datafingerprint.R.id.result));
    }

    @Test
    public void pickedBlankImageFails() throws Exception {
        AppListActivity home = home();
        Intent pick = choose(home, com.zx.datafingerprint.R.id.tv_select_local);
        Intent picked = new Intent().setData(Uri.fromFile(new File(picture("blank.png", false))));
        assertEquals("验证未通过!", text(result(home, pick, picked), com.zx.datafingerprint.R.id.result));
    }

    @Test
    public void emptyLicenceCodeShowsDialogAndExitClosesScanner() {
        // No "lic_code" is stored at this point, so the licence check sees an empty code.
        CaptureActivity capture = startScanner(choose(home(), com.zx.datafingerprint.R.id.tv_select_scan));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("序列号不能为空！", shadowOf(dialog).getMessage().toString());
        // The positive button closes the scanner instead of only dismissing the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(capture.isFinishing());
    }

    @Test
    public void invalidLicenceCodeShowsDialog() {
        // Stored before the scanner starts so its licence check reads this value rather than an
        // empty one.
        SharedPreferenceUtils.putValue("lic_code", "bm90IGEgbGljZW5jZQ==");
        startScanner(choose(home(), com.zx.datafingerprint.R.id.tv_select_scan));
        // Runs the main-thread work that is still pending, so the dialog that comes from the check
        // is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("序列号异常！", shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.isShowing());
    }

    private AppListActivity home() {
        return Robolectric.buildActivity(AppListActivity.class).setup().get();
    }

    /** Taps the app item, then the mode in the dialog; returns the intent the home starts. */
    private Intent choose(AppListActivity home, int modeId) {
        ViewGroup list = home.findViewById(com.zx.datafingerprint.R.id.app_list);
        // Only the first entry of the app list is used.
        list.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(modeId).performClick();
        // The home's start is only recorded, not run; the tests build the target activity from
        // this intent themselves.
        return shadowOf(home).getNextStartedActivityForResult().intent;
    }

    /** Starts the scanner and lets the camera surface come up, as the device would. */
    private CaptureActivity startScanner(Intent intent) {
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        // This id comes from the scanner package's own R, unlike the home and result ids.
        SurfaceView surface = capture.findViewById(R.id.sv_preview);
        SurfaceHolder holder = surface.getHolder();
        // Robolectric's fake holder never calls its callbacks by itself, so each registered
        // callback is sent surfaceCreated here.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return capture;
    }

    /**
     * Starts the CameraX host and waits (real time) until the fragment's first capture, which a
     * background thread takes half a second after the camera opens, is under way.
     */
    private CameraxActivity startCamerax(Intent intent) throws InterruptedException {
        CameraxActivity host = Robolectric.buildActivity(CameraxActivity.class, intent).setup().get();
        // Runs the main-thread tasks queued during setup so the camera can open and the capture
        // thread can start.
        shadowOf(Looper.getMainLooper()).idle();
        File temp = new File(Environment.getExternalStorageDirectory(), "fpTemp");
        // list() returns null while the directory does not exist yet; the loop polls every 10 ms
        // for at most 300 rounds, about 3 seconds.
        for (int i = 0; i < 300 && (temp.list() == null || temp.list().length == 0); i++) {
            Thread.sleep(10);
        }
        // Fails the test if no capture file appeared in time.
        assertTrue(temp.list().length > 0);
        // Gives the capture that has just begun some more real time before the test moves on.
        Thread.sleep(100);
        return host;
    }

    /** Hands the answer back to the home, which opens ResultActivity. */
    private ResultActivity result(AppListActivity home, Intent request, Intent answer) {
        // Delivers the answer to the home's onActivityResult as RESULT_OK.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, answer);
        // The home starts ResultActivity from inside onActivityResult; that start is recorded and
        // picked up here.
        Intent shown = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(ResultActivity.class, shown).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A white page, with lines of print on it when printed. */
    private String picture(String name, boolean printed) throws Exception {
        // A 480 by 640 page with alpha, matching the portrait shape of a camera frame.
        Bitmap page = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        if (printed) {
            Paint ink = new Paint();
            ink.setColor(Color.BLACK);
            ink.setTextSize(28);
            for (int line = 0; line < 12; line++) {
                // Baselines run from y 80 to 80 + 11 × 45 = 575, so all twelve lines fit inside
                // the 640-pixel height.
                canvas.drawText("数据指纹校验 第" + line + "行 0123456789", 30, 80 + line * 45, ink);
            }
        }
        // newFile throws if the name already exists in the folder, so one test cannot use the same
        // name twice.
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect and the decoder sees the
            // exact pixels.
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
