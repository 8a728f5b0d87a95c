/*
 * Robolectric tests that drive the app's screens: sign-in against a local stub server, the privacy
 * dialog and its links, the home item's check-mode dialog, the about screen's account deletion and
 * the result screen. Before each test a fresh ApiStubServer is built from a users stub file, and
 * its base URL is stored under the preference key baseUrl. The preferences persist through each
 * test's steps, so a flag or token written by one screen is read back by the next. Most tests
 * click views directly; the touch helpers instead send real touch events after checking that the
 * view lies on screen. Each getNextStartedActivity call consumes the intent it returns, so the
 * order of starts and reads matters.
 */
package com.zx.datafingerprint;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.hn.df.decode.CameraxActivity;
import com.hn.df.decode.CaptureActivity;
import com.zx.datafingerprint.entities.BaseEntity;
import com.zx.datafingerprint.entities.ResultBean;
import com.zx.datafingerprint.server.ApiStubServer;
import com.zx.datafingerprint.utils.SharedPreferenceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    /**
     * A new stub per test, stopped after it, so tests never share server state.
     */
    private ApiStubServer server;

    @Before
    public void startServer() throws Exception {
        server = new ApiStubServer("stubs/api-users.properties", 0);
        // Written before any activity is built, so every screen a test creates already sees the
        // stub's address.
        SharedPreferenceUtils.putValue("baseUrl", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * setup() runs create, start and resume, which leaves the privacy dialog as the latest dialog;
     * agreeing to it must set the privacy flag before the login form is used.
     */
    private LoginActivity startLogin() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.tv_agree).performClick();
        assertTrue(SharedPreferenceUtils.getValue("privacy", false));
        return activity;
    }

    /**
     * Uses performClick, so unlike touch() it ignores whether the views are visible or on screen;
     * agree=false leaves the terms checkbox unchecked.
     */
    private static void login(Activity activity, String user, String password, boolean agree) {
        ((EditText) activity.findViewById(R.id.et_username)).setText(user);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.cb_privacy)).setChecked(agree);
        activity.findViewById(R.id.tv_login).performClick();
    }

    /** Idles the main looper until the login call has come back (its callback posts there). */
    private static Intent waitForNextActivityOrToast(Activity activity) throws InterruptedException {
        // Up to 100 rounds with a 50 ms sleep each, roughly 5 s, before giving up with null.
        for (int i = 0; i < 100; i++) {
            // Runs whatever the login callback posted to the main thread since the last round.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Success starts the next activity and refusal shows a toast, so a null return with a
            // toast means refused, and the started intent is already consumed here.
            if (next != null || ShadowToast.getLatestToast() != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void loginWithRightPasswordOpensHomeAndKeepsToken() throws Exception {
        LoginActivity activity = startLogin();
        login(activity, "admin", "admin123", true);
        Intent next = waitForNextActivityOrToast(activity);
        assertNotNull(next);
        assertEquals(AppListActivity.class.getName(), next.getComponent().getClassName());
        // The stub's token is expected to be 32 characters, e.g. a 32-digit hex string.
        assertEquals(32, SharedPreferenceUtils.getValue("token", "").length());
        assertEquals("admin", SharedPreferenceUtils.getValue("username", ""));
        // off Dalvik, Retrofit calls back on its own thread: finish() may follow a moment later
        for (int i = 0; i < 40 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginRefusals() throws Exception {
        // Three refusals on one activity; each assertion reads only the latest toast, so each step
        // must produce a new one.
        LoginActivity activity = startLogin();
        login(activity, "admin", "wrong", true);
        // Wrong password: the server answers, no screen starts, and the error toast appears.
        assertNull(waitForNextActivityOrToast(activity));
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());

        login(activity, "admin", "admin123", false);
        // Only one idle, with no waiting for the server, so this refusal comes before any request.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请同意服务条款", ShadowToast.getTextOfLatestToast());

        login(activity, "", "", true);
        // Not even an idle here, so empty fields are refused right within the click.
        assertEquals("请输入用户名或密码", ShadowToast.getTextOfLatestToast());
        // None of the three attempts queued an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aResponseWithItsResultIsSerializable() throws Exception {
        BaseEntity response = new BaseEntity();
        response.data = new ResultBean();
        response.data.uuid = "u-1";
        // Succeeds only if the response and its result can be serialized; a non-serializable field
        // would throw NotSerializableException.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(response); // as an Intent extra is parcelled
    }

    @Test
    public void disagreeingToPrivacyClosesTheApp() {
        // Built without startLogin so that the privacy dialog is still open for the disagree
        // button.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_disagree).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(SharedPreferenceUtils.getValue("privacy", false));
    }

    @Test
    public void privacyLinksOpenAgreementAndPolicy() {
        LoginActivity activity = startLogin();
        TextView tip = activity.findViewById(R.id.tv_privacy_tip);
        ClickableSpan[] spans = ((Spannable) tip.getText()).getSpans(0, tip.length(), ClickableSpan.class);
        // Exactly two links: the first should open the agreement with type 1, the second the
        // policy with type 0.
        assertEquals(2, spans.length);
        spans[0].onClick(tip);
        Intent agreement = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, agreement.getIntExtra("type", -1));
        // The started intent is fed to a real PrivacyActivity to check that type 1 gives the
        // agreement title.
        PrivacyActivity page = Robolectric.buildActivity(PrivacyActivity.class, agreement).setup().get();
        assertEquals("用户协议", ((TextView) page.findViewById(R.id.title)).getText().toString());
        spans[1].onClick(tip);
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("type", -1));
    }

    @Test
    public void homeOffersTheCheckModesAndAboutDeletesTheAccount() {
        // Built with no sign-in and no token, so home needs neither to show its item.
        AppListActivity home = Robolectric.buildActivity(AppListActivity.class).setup().get();
        TextView item = home.findViewById(R.id.app_name);
        ((View) item.getParent()).performClick();
        Dialog modes = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, modes.findViewById(R.id.tv_select_scan).getVisibility());
        modes.findViewById(R.id.tv_select_local).performClick();
        // The local option starts a content picker for a result.
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri picked = Uri.fromFile(new File("/sdcard/a.pdf"));
        // Hands back a picked file as the picker's result; home must then open the PDF viewer with
        // the same Uri.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(PDFNewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(picked, viewer.getData());

        // A known token, so its clearing by the deletion can be seen.
        SharedPreferenceUtils.putValue("token", "abc");
        home.findViewById(R.id.tv_about).performClick();
        Intent aboutIntent = shadowOf(home).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
        about.findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        // The default x tells a token set to an empty string apart from one removed.
        assertEquals("", SharedPreferenceUtils.getValue("token", "x"));
        assertEquals(LoginActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        // Built with no intent, as when opened from the login screen, where deletion is hidden.
        AboutActivity fromLogin = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.GONE, fromLogin.findViewById(R.id.tv_delete).getVisibility());
    }

    @Test
    public void resultShowsMessageOrFailure() {
        // With no msg extra the screen shows the failure text; with one it shows that message.
        ResultActivity empty = Robolectric.buildActivity(ResultActivity.class).setup().get();
        assertEquals("验证失败！", ((TextView) empty.findViewById(R.id.result)).getText().toString());
        Intent intent = new Intent().putExtra("msg", "验证通过");
        ResultActivity ok = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        assertEquals("验证通过", ((TextView) ok.findViewById(R.id.result)).getText().toString());
    }

    /**
     * A tap as touch events at the middle of the view, dispatched to its window; the view must be
     * shown, not 0 px, and lie inside its window, which fits the screen.
     */
    private static void touch(View view) {
        touchAt(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A tap at (x, y) from the view's top left corner. */
    private static void touchAt(View view, float x, float y) {
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        String where = view + " at " + at[0] + "," + at[1] + " in " + root.getWidth() + "x" + root.getHeight();
        // Each failed check names the view, its place in the window and the window's size.
        assertTrue(where, view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        assertTrue(where, at[0] >= 0 && at[1] >= 0 && at[0] + view.getWidth() <= root.getWidth()
                && at[1] + view.getHeight() <= root.getHeight());
        DisplayMetrics screen = view.getResources().getDisplayMetrics();
        // The window must fit the screen too, so a tap that passes here could be made on a real
        // device of the configured size.
        assertTrue(where, root.getWidth() <= screen.widthPixels && root.getHeight() <= screen.heightPixels);
        // Down at 0 ms and up at 10 ms at the same point, in window coordinates, so the view sees
        // a plain tap and not a drag.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        // The click is posted rather than run at once, so the looper is idled to deliver it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first character of the text's first link. */
    private static void touchLink(TextView text) {
        Spannable spannable = (Spannable) text.getText();
        // One character past the span start, so the tap point falls inside the link and not on its
        // edge.
        int start = spannable.getSpanStart(spannable.getSpans(0, text.length(), ClickableSpan.class)[0]) + 1;
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(start);
        // Layout coordinates exclude padding, so the total left and top padding are added; x goes
        // 2 px past the offset and y is the middle of that line.
        touchAt(text, text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(start) + 2,
                text.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f);
    }

    /**
     * The ways in by touch from the start on a phone of 360 x 740 dp: the privacy dialog, the
     * agreement link, about, sign-in, the home's item and its mode dialog, and the account deletion.
     */
    @Test
    @Config(qualifiers = "w360dp-h740dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aWalkByTouchFromTheStartReachesEachScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        touch(ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree));
        assertTrue(SharedPreferenceUtils.getValue("privacy", false));
        touchLink((TextView) login.findViewById(R.id.tv_privacy_tip));
        PrivacyActivity agreement = Robolectric.buildActivity(PrivacyActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("用户协议", ((TextView) agreement.findViewById(R.id.title)).getText().toString());
        // The agreement's back button must finish it.
        touch(agreement.findViewById(R.id.back));
        assertTrue(agreement.isFinishing());
        touch(login.findViewById(R.id.tv_about));
        assertEquals(AboutActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // Each field is touched first to focus it, as a user would, then filled.
        touch(login.findViewById(R.id.et_username));
        ((EditText) login.findViewById(R.id.et_username)).setText("admin");
        touch(login.findViewById(R.id.et_password));
        ((EditText) login.findViewById(R.id.et_password)).setText("admin123");
        // A touch toggles the terms checkbox, here to agree before signing in.
        touch(login.findViewById(R.id.cb_privacy));
        touch(login.findViewById(R.id.tv_login));
        // Waits for the stub's answer; the intent it returns builds the home screen.
        AppListActivity home = Robolectric.buildActivity(AppListActivity.class, waitForNextActivityOrToast(login)).setup().get();
        touch((View) home.findViewById(R.id.app_name).getParent());
        // The scan option must start the scanner for a result.
        touch(ShadowDialog.getLatestDialog().findViewById(R.id.tv_select_scan));
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());

        touch(home.findViewById(R.id.tv_about));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        touch(about.findViewById(R.id.tv_delete));
        // Confirming in the deletion dialog clears the token and returns to sign-in.
        touch(ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree));
        assertEquals("", SharedPreferenceUtils.getValue("token", "x"));
        assertEquals(LoginActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void touchesOnTheModeOptionsStartThePickerTheCameraAndTheScanner() {
        AppListActivity home = Robolectric.buildActivity(AppListActivity.class).setup().get();
        int[] options = {R.id.tv_select_local, R.id.tv_select_photo, R.id.tv_select_scan};
        // Parallel to options: the picker is matched by its action, the camera and scanner by
        // their class.
        String[] started = {Intent.ACTION_GET_CONTENT, CameraxActivity.class.getName(), CaptureActivity.class.getName()};
        for (int i = 0; i < options.length; i++) {
            // Reopens the mode dialog each round and taps the option in the newest dialog.
            touch((View) home.findViewById(R.id.app_name).getParent());
            touch(ShadowDialog.getLatestDialog().findViewById(options[i]));
            Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
            assertEquals(started[i], i == 0 ? intent.getAction() : intent.getComponent().getClassName());
        }
    }
}
