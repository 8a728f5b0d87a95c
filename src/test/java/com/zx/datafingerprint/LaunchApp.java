/*
 * Runs one app activity under Robolectric against an ApiStubServer, then saves what it shows as a
 * PNG and prints its visible texts. The server is created first and its base URL is stored in
 * shared preferences before the activity is built. The activity is then chosen, started through
 * its lifecycle, and given time while the main looper is drained repeatedly. The window's decor
 * view, and any dialog still showing centred over a dimmed layer, is drawn into one bitmap. The
 * server is stopped in the finally block whether or not any step fails.
 */
package com.zx.datafingerprint;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zx.datafingerprint.server.ApiStubServer;
import com.zx.datafingerprint.utils.SharedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, with the stand-in API server of stubs/ running, writes a
 * PNG of the screen and prints its visible texts.
 * mvn -o test -Dtest=LaunchApp [-Dlaunch.activity=com.x.SomeActivity] [-Dlaunch.data=file:///path]
 * [-Dlaunch.png=target/screen.png] [-Dlaunch.wait=2000 (ms given to background work)]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        ApiStubServer server = new ApiStubServer("stubs/api-users.properties", 0);
        try {
            // Stored before the activity is built, so code that reads the baseUrl preference at
            // start sees this server.
            SharedPreferenceUtils.putValue("baseUrl", server.getBaseUrl());
            String name = System.getProperty("launch.activity", "");
            if (name.isEmpty()) {
                // Without launch.activity, this picks the activity a launcher would open
                // (MAIN/LAUNCHER in this package); found.get(0) throws IndexOutOfBoundsException
                // when none is declared, and with several the first returned wins.
                Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
                List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                        .queryIntentActivities(main, 0);
                name = found.get(0).activityInfo.name;
            }
            // ACTION_VIEW is used even for the launcher activity; data is attached only when
            // launch.data is set.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String data = System.getProperty("launch.data", "");
            if (!data.isEmpty()) {
                intent.setData(Uri.parse(data));
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            // setup() runs create, start, postCreate, resume and visible, so the decor view is
            // attached and laid out before it is drawn below.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // let background work (page rendering, network) post its results for a while
            long wait = Long.getLong("launch.wait", 2000);
            // Idles and sleeps in 100 ms steps while waited <= wait: the default 2000 gives 21
            // rounds, about 2.1 s, and a negative wait skips the loop. The sleeps let other
            // threads post work to the looper between idles.
            for (long waited = 0; waited <= wait; waited += 100) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            // One more idle runs whatever was posted during the last sleep.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + name + (data.isEmpty() ? "" : " " + data));
            View decor = activity.getWindow().getDecorView();
            // Math.max keeps both sizes at least 1, because createBitmap throws on a zero width or
            // height, which a view that was never laid out has.
            Bitmap screen = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(screen);
            // A new ARGB_8888 bitmap is transparent, so without this fill the PNG would show
            // unpainted areas as see-through.
            canvas.drawColor(Color.WHITE);
            decor.draw(canvas);
            printTexts(decor);
            // Only the most recent dialog is checked; an earlier one that is still showing is
            // neither printed nor drawn.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View dialogView = dialog.getWindow().getDecorView();
                System.out.println("== dialog");
                printTexts(dialogView);
                // Alpha 0x80 is about half-opaque black, which dims the screen under the dialog.
                canvas.drawColor(0x80000000);
                canvas.save();
                // Centres the dialog; for example, a 540 px wide screen and a 480 px dialog give
                // an x offset of (540 - 480) / 2 = 30. The restore below undoes this translate.
                canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f,
                        (screen.getHeight() - dialogView.getHeight()) / 2f);
                dialogView.draw(canvas);
                canvas.restore();
            }
            // A relative path resolves against the working directory; if its folder is missing,
            // FileOutputStream throws FileNotFoundException.
            String png = System.getProperty("launch.png", "target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screen written to " + png);
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth-first in child order. It returns at once for a view that is not shown
     * (isShown also needs every ancestor visible), so hidden subtrees print nothing. Subclasses
     * such as EditText and Button are matched too; non-empty text wins, and a hint is printed in
     * brackets only when the text is empty.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println(text.getText());
            } else if (text.getHint() != null) {
                System.out.println("[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
