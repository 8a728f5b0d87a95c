package com.almetix.iapppdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.zx.datafingerprint.PDFNewActivity;
import com.zx.datafingerprint.R;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The viewer as the app starts it: PDFNewActivity opens a local file:// document in IAppPDFView.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    /**
     * Each test gets a fresh directory that is deleted afterwards, so tests can reuse file names
     * such as copy.pdf without clashing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a PDF of the given number of empty default-size pages to the temporary folder. When
     * userPassword is non-null, the file is encrypted with a 128-bit key, a fixed owner password
     * and default permissions, so opening it needs the user password.
     */
    private File writePdf(String name, int pages, String userPassword) throws Exception {
        File file = new File(tmp.getRoot(), name);
        PDDocument doc = new PDDocument();
        try {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage());
            }
            if (userPassword != null) {
                StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", userPassword, new AccessPermission());
                policy.setEncryptionKeyLength(128);
                doc.protect(policy);
            }
            doc.save(file);
        } finally {
            doc.close();
        }
        return file;
    }

    /**
     * setup() runs create, start and resume. The looper idle that follows lets posted work run,
     * such as opening the document and showing its dialogs; without it, viewer() and shownDialog()
     * could find nothing yet.
     */
    private PDFNewActivity start(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        PDFNewActivity activity = Robolectric.buildActivity(PDFNewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Depth-first, pre-order search. It returns the root itself if it matches, otherwise the first
     * match in child order, or null when nothing in the tree matches.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The showing dialog whose content holds the given text, or (text null) an EditText. */
    private static AlertDialog shownDialog(String text) {
        // ShadowDialog.getShownDialogs keeps dialogs that were shown and later dismissed, so
        // isShowing filters those out. Of the remaining dialogs, the first one that matches wins.
        // The cast throws if the match is not an AlertDialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View content = dialog.getWindow().getDecorView();
            if (dialog.isShowing() && (text == null ? find(content, EditText.class) != null : hasText(content, text))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Compares the whole text exactly, not a substring. Buttons are TextViews, so a button label
     * also counts as a match.
     */
    private static boolean hasText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (hasText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The activity adds the viewer as the first child of book_frame, so an empty frame means no
     * document was opened. The cast throws if the first child is some other view.
     */
    private static IAppPDFView viewer(Activity activity) {
        FrameLayout frame = activity.findViewById(R.id.book_frame);
        return frame.getChildCount() == 0 ? null : (IAppPDFView) frame.getChildAt(0);
    }

    @Test
    public void opensLocalPdfAndShowsItsPages() throws Exception {
        PDFNewActivity activity = start(writePdf("three.pdf", 3, null));

        IAppPDFView view = viewer(activity);
        assertNotNull(view);
        assertEquals(3, view.getPageCount());
        // The page view must hang directly under the viewer's root layout, and its own page count
        // must agree with the viewer's.
        assertSame(view.rootLayout, view.pdfView.getParent());
        assertEquals(3, view.pdfView.getPageCounts());
    }

    @Test
    public void aContentLinkIsRefusedAndNoEarlierFileIsOpened() throws Exception {
        // A first activity opens a local file. This lets the asserts show that the second
        // activity, given only a content URI, does not fall back to that earlier document.
        start(writePdf("earlier.pdf", 1, null));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://downloads/1"));
        // No looper idle follows: the asserts expect the refusal to be complete once setup
        // returns, with the activity finishing and the error toast shown.
        PDFNewActivity activity = Robolectric.buildActivity(PDFNewActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        assertNull(viewer(activity));
        assertEquals(activity.getString(R.string.error_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordPdfAsksAgainAfterAWrongPasswordAndOpensWithTheRightOne() throws Exception {
        PDFNewActivity activity = start(writePdf("locked.pdf", 2, "secret"));
        // Before any password is entered, no viewer exists yet.
        assertNull(viewer(activity));

        // Passing null selects the showing dialog that holds an EditText, which is the password
        // prompt.
        AlertDialog ask = shownDialog(null);
        find(ask.getWindow().getDecorView(), EditText.class).setText("wrong");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the failed attempt finish, so the error dialog with the password_error text
        // is showing by the next line.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog failed = shownDialog(activity.getString(R.string.password_error));
        assertNotNull(failed);
        assertNull(viewer(activity));

        // Confirming the error dialog brings the prompt back, and the new prompt is found again by
        // its EditText.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = shownDialog(null);
        find(again.getWindow().getDecorView(), EditText.class).setText("secret");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With the right password, the viewer exists and holds both pages. If it were still
        // absent, this line would throw rather than fail an assert.
        assertEquals(2, viewer(activity).getPageCount());
    }

    @Test
    public void damagedFileShowsTheDamagedDialog() throws Exception {
        // The file has a PDF header and an unfinished catalog object, with no xref table or
        // trailer, so parsing it fails.
        File damaged = new File(tmp.getRoot(), "damaged.pdf");
        FileOutputStream out = new FileOutputStream(damaged);
        out.write("%PDF-1.7\n1 0 obj << /Type /Catalog /Pages 2 0 R".getBytes("US-ASCII"));
        out.close();

        PDFNewActivity activity = start(damaged);

        assertNull(viewer(activity));
        AlertDialog dialog = shownDialog(activity.getString(R.string.error_file));
        assertNotNull(dialog);
        // The damaged-file dialog's positive button must finish the activity once its click has
        // been processed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLicenceCheckRejectsTheActivitysKeyAndItsExitButtonClosesTheViewer() throws Exception {
        PDFNewActivity activity = start(writePdf("one.pdf", 1, null));

        AlertDialog licence = null;
        // Polls up to 100 times at 50 ms, about five seconds. The licence dialog appears only
        // after work done off the main thread, and each idle lets its posted show run.
        for (int i = 0; i < 100 && licence == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            licence = shownDialog("序列号异常！");
        }
        assertNotNull(licence);
        licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No idle is needed here: the exit button must finish the activity within the click
        // itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutACopyrightKeyTheDocumentIsReadOnlyAndSaveAsFails() throws Exception {
        File pdf = writePdf("plain.pdf", 1, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IAppPDFView view = new IAppPDFView(activity);
        view.setUserName("admin");
        view.setCopyRight("");
        // Opening still returns 0. Saving a copy then returns -1 and must not create the file.
        assertEquals(0, view.openDocument(pdf.getPath()));

        File copy = new File(tmp.getRoot(), "copy.pdf");
        assertEquals(-1, view.saveAsDocument(copy.getPath()));
        assertFalse(copy.exists());
    }

    @Test
    public void aBlankPageTakesTheSizeAndRotationOfPageOne() throws Exception {
        // A single A4 page rotated by 90 degrees, so both size and rotation differ from a default
        // new page.
        File file = new File(tmp.getRoot(), "turned.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            page.setRotation(90);
            doc.addPage(page);
            doc.save(file);
        }
        IAppPDFView view = viewer(start(file));
        // With index 0, the saved copy has the new page at index 1, after the original page.
        view.addBlankPage(0);

        File copy = new File(tmp.getRoot(), "copy.pdf");
        assertEquals(0, view.saveAsDocument(copy.getPath()));
        // The blank page must have copied page one's media box and its 90-degree rotation.
        try (PDDocument saved = Loader.loadPDF(copy)) {
            assertEquals(2, saved.getNumberOfPages());
            assertEquals(PDRectangle.A4.toString(), saved.getPage(1).getMediaBox().toString());
            assertEquals(90, saved.getPage(1).getRotation());
        }
    }
}
