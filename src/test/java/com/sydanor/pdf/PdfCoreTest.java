/*
 * Exercises the PDF document, page, annotation and view classes against PDFs that PDFBox writes
 * into a temporary folder for each test. Every test starts from a fresh two-page file and an
 * unopened SPDocument made in makePdf and closed in closeDoc. Each test opens the file itself, so
 * open must come before any page or view call. View tests go through showInView, which mounts the
 * view in a Robolectric activity and records listener callbacks as strings, so assertions check
 * both the view's state and the events it fired. Pixel, touch and search tests compare view
 * coordinates with the known text position in PDF user space.
 */
package com.sydanor.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.OnPageChangeListener;
import com.sydanor.pdf.viewer.OnPageLoadFinishListener;
import com.sydanor.pdf.viewer.OnViewMovedListener;
import com.sydanor.pdf.viewer.SPView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** The PDF core and viewer on the stand-in engine, with PDFs made here. */
@RunWith(RobolectricTestRunner.class)
public class PdfCoreTest {
    /**
     * Gives each test its own folder, deleted afterwards, so files named plain.pdf or locked.pdf
     * never collide across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File plain;
    private SPDocument doc;

    @Before
    public void makePdf() throws IOException {
        // Every test gets an unencrypted copy; encryptedPdfNeedsPassword writes its own locked
        // file on top of this one.
        plain = writePdf("plain.pdf", null);
        doc = new SPDocument();
    }

    @After
    public void closeDoc() {
        // Runs after every test, including those where open returned 2 or 3, so close is also
        // called on documents that never opened fully.
        doc.close();
    }

    /** Two Letter pages: "Hello Fingerprint" at (72, 700) in 24 pt, then "Second page". */
    private File writePdf(String name, String userPassword) throws IOException {
        File f = tmp.newFile(name);
        try (PDDocument pd = new PDDocument()) {
            // Page order follows this array: page 0 holds the search target, and page 1 lets
            // searchWithoutHitGivesNoRects check a page without "Hello".
            String[] texts = {"Hello Fingerprint", "Second page"};
            for (String text : texts) {
                // Letter is 612 x 792 pt, the ratio the rendering test checks against the page
                // bounds on screen.
                PDPage page = new PDPage(PDRectangle.LETTER);
                pd.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(pd, page)) {
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                    // PDF text space starts at the lower-left corner, so y 700 is near the top of
                    // a 792 pt page; the pixel and search tests rely on this baseline.
                    cs.newLineAtOffset(72, 700);
                    cs.showText(text);
                    cs.endText();
                }
            }
            if (userPassword != null) {
                // The owner password is fixed and only the user password varies; a user password
                // makes open report status 2 until authenticate gets it right.
                pd.protect(new StandardProtectionPolicy("owner", userPassword, new AccessPermission()));
            }
            // protect only records the policy and the encryption is applied when save writes the
            // file, so it must come before save.
            pd.save(f);
        }
        return f;
    }

    /**
     * Mounts a view over the already opened doc in a 600 x 800 layout inside a freshly set-up
     * activity, wires all three listeners into events, shows the document in serial mode and idles
     * the main looper so layout and posted callbacks have run before the caller asserts. Scroll
     * moves are not recorded.
     */
    private SPView showInView(final List<String> events) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SPView view = new SPView(activity, doc, "admin");
        // The 600 px width is what the zoom test builds on: at zoom 2 a page is expected to be
        // 1200 px wide.
        activity.setContentView(view, new ViewGroup.LayoutParams(600, 800));
        view.setOnPageLoadFinishListener(new OnPageLoadFinishListener() {
            @Override
            public void onPageLoadFinish() {
                events.add("loaded");
            }
        });
        view.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageChange(String page) {
                events.add("page " + page);
            }
        });
        view.setOnViewMovedListener(new OnViewMovedListener() {
            @Override
            public void onViewMoved(int dx, int dy) {
            }

            @Override
            public void onViewZoomChanged(float newZoom, float oldZoom) {
                events.add("zoom " + newZoom);
            }
        });
        view.showDocument(SPView.ReadMode.SERIAL, SPView.DocType.PDF);
        // Without this idle the layout pass and listener posts would still be queued and events
        // would be empty.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pagesAreShownAndRenderTheirContent() {
        assertEquals(0, doc.open(plain.getPath()));
        // page tiles render in AsyncTasks: run them at once
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                // Each task runs on the calling thread, so tiles are finished as soon as they are
                // started; the extra idle afterwards flushes anything they post.
                command.run();
            }
        });
        List<String> events = new ArrayList<String>();
        SPView view = showInView(events);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(events.contains("loaded"));
        assertEquals(2, view.getPageCounts());
        RectF first = view.getPageViewBounds(0);
        // 612 / 792 is about 0.773, so a 600 px wide page should be about 776 px tall.
        assertEquals(612f / 792f, first.width() / first.height(), 0.01f);

        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        // "Hello Fingerprint": baseline at (72, 700), about 200 x 17 pt
        float[] start = {72, 700};
        // Converts page 0 user coordinates in place to view pixels, so start becomes the baseline
        // start on the bitmap.
        view.coordinateUserToView(0, start);
        // Pixels per point; with a 600 px wide page this is about 0.98.
        float scale = first.width() / 612f;
        // A spot 20 pt left of the text and 8 pt up lies in the margin and must be white, which a
        // transparent or undrawn page would fail.
        assertEquals(Color.WHITE, shot.getPixel((int) (start[0] - 20 * scale), (int) (start[1] - 8 * scale)));
        int dark = 0;
        // Scans the box from 17 pt above the baseline down to it and 200 pt wide, counting pixels
        // whose red channel is below 128 as ink.
        for (int y = (int) (start[1] - 17 * scale); y < start[1]; y++) {
            for (int x = (int) start[0]; x < start[0] + 200 * scale; x++) {
                if (Color.red(shot.getPixel(x, y)) < 128) {
                    dark++;
                }
            }
        }
        // Asks for ink over more than 100 of the box's 3400 square points; at scale 0.98 that is
        // about 96 pixels.
        assertTrue("text pixels: " + dark, dark > 100 * scale * scale);
    }

    @Test
    public void viewJumpsToPageAndZooms() {
        doc.open(plain.getPath());
        List<String> events = new ArrayList<String>();
        SPView view = showInView(events);

        view.goToPage(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, view.getCurrentPage());
        assertTrue(events.toString(), events.contains("page 1"));
        // the last page cannot scroll past the end of the document
        assertEquals(view.getBottomLimit(), view.getScrollY());
        assertTrue(view.getScrollY() > 0);

        view.setZoom(2f);
        // The zoom event is expected once commitZoom has run; its text comes from float's
        // toString, so 2f prints as 2.0.
        view.commitZoom();
        assertEquals(2f, view.getZoom(), 0f);
        assertTrue(events.contains("zoom 2.0"));
        // Page width is view width times zoom: 600 x 2 = 1200, within 1 px.
        assertEquals(1200f, view.getPageViewBounds(0).width(), 1f);
    }

    /**
     * Builds a MotionEvent with one finger pointer per x, y pair, ids 0, 1, ... in order; a
     * trailing odd value is dropped by the integer division.
     */
    private static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsTheView() {
        doc.open(plain.getPath());
        List<String> events = new ArrayList<String>();
        SPView view = showInView(events);
        // The pointer index goes into the action's index bits, so these actions mean the second
        // finger (index 1) went down or up.
        int pointer1Down = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int pointer1Up = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        view.onTouchEvent(touch(pointer1Down, 100, 100, 200, 100));
        // The spread between fingers grows from 100 to 150 px while the first finger stays still,
        // a factor of 1.5.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 250, 100));
        view.onTouchEvent(touch(pointer1Up, 100, 100, 250, 100));

        // Starting from zoom 1, the spread ratio 150 / 100 gives 1.5.
        assertEquals(1.5f, view.getZoom(), 0.01f);
        assertTrue(events.toString(), events.contains("zoom 1.5"));
    }

    @Test
    public void searchFindsWordWithItsRects() {
        doc.open(plain.getPath());
        SPView view = showInView(new ArrayList<String>());

        // The lowercase query still finds "Fingerprint": one rect per hit, in view coordinates,
        // lying inside page 0's bounds.
        ArrayList<RectF> hits = view.searchText("fingerprint", Color.YELLOW);

        assertEquals(1, hits.size());
        RectF pageBounds = view.getPageViewBounds(0);
        assertTrue(hits.get(0) + " in " + pageBounds, pageBounds.contains(hits.get(0)));
        SPPage page = doc.getPages().getPage(0);
        // searchFirst only prepares the search; the first hit comes from searchNext, and the rect
        // read after it is in PDF user space, not view pixels.
        assertTrue(page.searchFirst("Fingerprint", true, true));
        assertTrue(page.searchNext());
        SPRect r = page.searchResultRect();
        // The hit must start right of x 72, since "Hello " comes first, and straddle the baseline
        // at 700.
        assertTrue(r.toString(), r.llx > 72 && r.urx > r.llx && r.lly < 700 && r.ury > 700);
        // The word appears once on the page, so a second searchNext ends the search.
        assertFalse(page.searchNext());
    }

    @Test
    public void searchWithoutHitGivesNoRects() {
        doc.open(plain.getPath());
        SPView view = showInView(new ArrayList<String>());

        // No hit yields null from the view, not an empty list, so callers must check for null.
        assertNull(view.searchText("absent", Color.YELLOW));
        // Page 1 holds only "Second page", so even the first search step fails.
        assertFalse(doc.getPages().getPage(1).searchFirst("Hello", false, false));
    }

    @Test
    public void encryptedPdfNeedsPassword() throws IOException {
        File locked = writePdf("locked.pdf", "secret");

        // Status 2 marks a file that opened but needs a password; its pages stay hidden until
        // authenticate succeeds.
        assertEquals(2, doc.open(locked.getPath()));
        assertFalse(doc.authenticate("wrong"));
        // A wrong password leaves the page count at 0 and still allows another attempt.
        assertEquals(0, doc.getPages().getCount());
        assertTrue(doc.authenticate("secret"));
        assertEquals(2, doc.getPages().getCount());
    }

    @Test
    public void damagedFileReports3() throws IOException {
        File damaged = tmp.newFile("damaged.pdf");
        try (FileOutputStream out = new FileOutputStream(damaged)) {
            // The header looks right but no objects follow, so the file can only fail while being
            // parsed.
            out.write("%PDF-1.7\nnot really a pdf".getBytes("US-ASCII"));
        }

        // Status 3 is the damaged-file code, for paths and byte arrays alike, and leaves the
        // document invalid.
        assertEquals(3, doc.open(damaged.getPath()));
        assertFalse(doc.isValid());
        assertEquals(3, new SPDocument().open(new byte[]{1, 2, 3}));
    }

    @Test
    public void annotationIsAddedListedAndDeleted() {
        doc.open(plain.getPath());
        SPPage page = doc.getPages().getPage(0);

        SPAnnotation note = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_TEXT);
        // The first value is llx; the note covers 300 to 320 by 500 to 520, so (310, 510) is its
        // centre.
        note.setRect(new float[]{300, 500, 320, 520});
        note.setTitle("admin");
        note.setContents("check this");
        note.updateAppearance();

        // loadAnnotation returns the head of the page's annotation list, walked with getNext; with
        // a single note getNext is null.
        SPAnnotation listed = page.loadAnnotation();
        // getType gives an int, so it is compared with the enum ordinal.
        assertEquals(SPAnnotSubtype.SP_ANNOT_TEXT.ordinal(), listed.getType());
        assertEquals("check this", listed.getContents());
        assertEquals(300f, listed.getRect().llx, 0.01f);
        assertNull(listed.getNext());
        // Hit testing works in user space: the centre point returns the same handle, and a point
        // outside every rect returns null.
        assertEquals(note.getAnnotHandle(), page.annotationFromPoint(310, 510).getAnnotHandle());
        assertNull(page.annotationFromPoint(100, 100));
        // Adding an annotation marks the document modified.
        assertTrue(doc.isModified());

        listed.delete();
        // After deleting the only note the list head is null.
        assertNull(page.loadAnnotation());
    }

    @Test
    public void saveAsWritesPdfThatOpensAgain() {
        doc.open(plain.getPath());
        SPAnnotation note = doc.getPages().getPage(1).addAnnotation(SPAnnotSubtype.SP_ANNOT_SQUARE);
        note.setRect(new float[]{100, 100, 200, 150});
        note.setContents("saved");
        note.updateAppearance();
        // The copy goes next to plain.pdf in the temporary folder, so saveAs writes a new file
        // rather than the opened one.
        String copy = new File(tmp.getRoot(), "copy.pdf").getPath();

        assertEquals(0, doc.saveAs(copy));
        // A successful saveAs clears the modified flag.
        assertFalse(doc.isModified());

        SPDocument reopened = new SPDocument();
        // A second document reads the copy on its own; the square note on page 1 and its contents
        // must survive the round trip.
        assertEquals(0, reopened.open(copy));
        assertEquals(2, reopened.getPages().getCount());
        assertEquals("saved", reopened.getPages().getPage(1).loadAnnotation().getContents());
        reopened.close();
    }
}
