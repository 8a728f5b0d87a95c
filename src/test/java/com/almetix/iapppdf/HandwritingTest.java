/*
 * Drives IAppPDFView's handwriting features under Robolectric and checks what they leave in the
 * saved PDF. Each test opens a generated one-page PDF, feeds synthetic stylus or finger strokes
 * into a pad, and triggers a save. It then writes the document out with saveAsDocument and reads
 * it back with PDFBox. The helpers share the activity and view fields, so open or openInApp must
 * run before saved, user or any stroke target is used. settle pumps the main looper and waits out
 * progress dialogs, and tests call it after saves before reading results. Most asserts look at
 * page 0's Stamp annotations (rectangle, appearance operators, image XObjects); the dingzheng
 * tests check bitmaps and result intents instead.
 */
package com.almetix.iapppdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.almetix.dingzheng.CommentPop;
import com.almetix.dingzheng.HandwriteActivity;
import com.almetix.dingzheng.HandwritePop;
import com.almetix.dingzheng.BitmapInfo;
import com.almetix.dingzheng.ViewPagerActivity;
import com.almetix.iapppdf.handwritingutil.SPHandwritingInfo;
import com.almetix.iapppdf.handwritingutil.SPHandwritingUtils;
import com.almetix.iapppdf.listener.OnHandwritingSavedListener;
import com.almetix.iapppdf.ui.viewer.AreaView;
import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.almetix.iapppdf.ui.viewer.PDFHandWriteView;
import com.ebensz.eink.api.PennableLayout;
import com.sydanor.pdf.brushes.SPSlate;
import com.sydanor.pdf.handwriting.SPTimedPoint;
import com.zx.datafingerprint.PDFNewActivity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handwriting on PDFs made here, through IAppPDFView as a host app drives it: on the page (engine
 * shadow), on a PDFHandWriteView, in an area, with the E-pen layout, in a signature field and on
 * the sign pad; then the dingzheng pads. The view is given a copyright key that is not valid: the
 * licence check fails and shows its blocking dialog, and the view is editable as the code makes it
 * with any key set.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HandwritingTest {

    /**
     * A fresh folder per test holds the generated PDF and every saved copy, and it is removed
     * afterwards, so no file carries over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Replaced by openInApp with the PDFNewActivity instance; the dingzheng tests keep the plain
     * activity from setUp as host for pops and started activities.
     */
    private Activity activity;
    /**
     * Set only by open or openInApp; saved, user and every stroke target read it, so one of those
     * must run first in each test.
     */
    private IAppPDFView view;

    /** A Letter page with an unsigned signature field "sign" at (100, 500)-(300, 560). */
    private File writePdf() throws IOException {
        // TemporaryFolder.newFile fails when the name already exists, so writePdf can run once per
        // test; each open helper calls it exactly once.
        File f = tmp.newFile("hw.pdf");
        try (PDDocument pd = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.LETTER);
            pd.addPage(page);
            PDAcroForm form = new PDAcroForm(pd);
            pd.getDocumentCatalog().setAcroForm(form);
            // The field comes with one widget; the widget must both point at the page and be
            // listed in the page's annotations to appear on page 0.
            PDSignatureField sign = new PDSignatureField(form);
            sign.setPartialName("sign");
            PDAnnotationWidget w = sign.getWidgets().get(0);
            // PDRectangle takes x, y, width, height: 100 + 200 = 300 and 500 + 60 = 560 give the
            // corners that penSignsTheNamedSignatureField checks.
            w.setRectangle(new PDRectangle(100, 500, 200, 60));
            w.setPage(page);
            page.getAnnotations().add(w);
            form.getFields().add(sign);
            pd.save(f);
        }
        return f;
    }

    private IAppPDFView open(String key) throws IOException {
        view = new IAppPDFView(activity);
        view.setUserName("admin");
        view.setCopyRight(key);
        // Zero is the success code every open here requires; setContentView follows so the view is
        // laid out with the document loaded, and settle runs the work that posts.
        assertEquals(0, view.openDocument(writePdf().getPath()));
        activity.setContentView(view);
        settle();
        return view;
    }

    /** The document opened from the home as the app does: PDFNewActivity hands in its own key. */
    private IAppPDFView openInApp() throws IOException {
        // An ACTION_VIEW intent on a file URI opens the document as the app would; the activity's
        // IAppPDFView is the first child of book_frame, picked up on the next line.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(writePdf()));
        activity = Robolectric.buildActivity(PDFNewActivity.class, intent).setup().get();
        view = (IAppPDFView) ((ViewGroup) activity.findViewById(com.zx.datafingerprint.R.id.book_frame)).getChildAt(0);
        settle();
        return view;
    }

    @Before
    public void setUp() {
        // A bare host activity; open lays its view out here, while openInApp swaps in the
        // PDFNewActivity instance.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs the main looper until background saves are done (no progress dialog showing). */
    private static void settle() {
        // At most 200 passes with 20 ms sleeps, about four seconds plus looper work; when that
        // runs out it returns without failing, so an unfinished save shows up in a later
        // assertion.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // A showing ProgressDialog is the only busy signal; the shadow lists dialogs shown
                // earlier too, so isShowing filters out closed ones.
                busy |= d instanceof ProgressDialog && d.isShowing();
            }
            // i > 2 forces at least four idle passes even when no dialog ever appeared, giving
            // work that posts further work a few turns to run.
            if (!busy && i > 2) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early rather than propagating.
                return;
            }
        }
    }

    /**
     * Builds a one-pointer event with the given tool type and pressure and size 1; points after
     * the first are added as batched samples, so for {a, b, c} the history holds a and b and the
     * current position is c.
     */
    private static MotionEvent event(int action, int tool, long time, float[]... points) {
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        pp.toolType = tool;
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.x = points[0][0];
        pc.y = points[0][1];
        pc.pressure = 1;
        pc.size = 1;
        MotionEvent e = MotionEvent.obtain(0, time, action, 1, new MotionEvent.PointerProperties[]{pp},
                new MotionEvent.PointerCoords[]{pc}, 0, 0, 1, 1, 0, 0, 0, 0);
        for (int i = 1; i < points.length; i++) {
            pc.x = points[i][0];
            pc.y = points[i][1];
            // Each batched sample is 1 ms after the previous one, so times keep increasing within
            // the event.
            e.addBatch(time + i, new MotionEvent.PointerCoords[]{pc}, 0);
        }
        return e;
    }

    /** One stroke through the points: down, one move with the inner points batched, up. */
    private static void stroke(View target, int tool, float[]... points) {
        // Needs at least two points: with one, copyOfRange is empty and event would index an empty
        // array. With two points the move carries only the end point.
        target.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, tool, 0, points[0]));
        target.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, tool, 10, Arrays.copyOfRange(points, 1, points.length)));
        // The up at time 100 stays after the move's samples at 10, 11, and so on, for any stroke
        // of up to about 90 points.
        target.dispatchTouchEvent(event(MotionEvent.ACTION_UP, tool, 100, points[points.length - 1]));
    }

    /**
     * Rises and falls between y 80 and 130 over x 60 to 200, a 140 × 50 px box in view pixels; its
     * third point (130, 90) is where the last eraser test touches it.
     */
    private static final float[][] ZIGZAG = {{60, 80}, {90, 110}, {130, 90}, {170, 130}, {200, 120}};
    /**
     * Nearly horizontal at y 250, far below the zigzag; (120, 250) is its middle point, used by
     * the eraser and colour checks, and its 2 px rise keeps a drawn line's height close to the pen
     * width.
     */
    private static final float[][] LINE = {{40, 250}, {120, 250}, {200, 252}};

    /** The document as saved now, read back with PDFBox. */
    private PDDocument saved() throws IOException {
        // A nanoTime name gives each call its own file, so a test can save several times and read
        // each state back; the caller must close the returned document.
        File out = new File(tmp.getRoot(), "out" + System.nanoTime() + ".pdf");
        assertEquals(0, view.saveAsDocument(out.getPath()));
        return Loader.loadPDF(out);
    }

    private static List<PDAnnotation> stamps(PDDocument pd) throws IOException {
        List<PDAnnotation> list = new ArrayList<PDAnnotation>();
        // Only Stamp subtypes count, so the signature widget from writePdf never adds to the
        // totals; page 0 is the only page these PDFs have.
        for (PDAnnotation a : pd.getPage(0).getAnnotations()) {
            if ("Stamp".equals(a.getSubtype())) {
                list.add(a);
            }
        }
        return list;
    }

    private static String content(PDAnnotation a) throws IOException {
        // ISO-8859-1 maps every byte to one char, so binary bytes cannot break decoding and
        // operators can be searched as plain text.
        return new String(a.getNormalAppearanceStream().getContentStream().toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static boolean hasImage(PDAnnotation a) {
        PDResources res = a.getNormalAppearanceStream().getResources();
        // Returns true on the first XObject name, so any XObject in the appearance counts; a stamp
        // drawn only with path operators has none.
        for (COSName name : res.getXObjectNames()) {
            return true;
        }
        return false;
    }

    private static int inked(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                // A pixel counts when it is not fully transparent and its RGB is not pure white,
                // so a transparent or a white background adds nothing.
                if (Color.alpha(b.getPixel(x, y)) > 0 && (b.getPixel(x, y) & 0xffffff) != 0xffffff) {
                    n++;
                }
            }
        }
        return n;
    }

    private static String licenceMessage() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ProgressDialog extends AlertDialog, hence the explicit exclusion; the first other
            // showing alert is taken as the licence dialog, and null means none is up.
            if (d instanceof AlertDialog && d.isShowing() && !(d instanceof ProgressDialog)) {
                return String.valueOf(shadowOf((AlertDialog) d).getMessage());
            }
        }
        return null;
    }

    // ---- handwriting on the page (SPView and the engine shadow) ----

    @Test
    public void pageHandwritingSavesAsVectorStampOfFilledOutlines() throws Exception {
        // The expected message shows the licence check rejected PDFNewActivity's key and its
        // blocking dialog is up, yet the view still takes handwriting below.
        openInApp();
        assertEquals("序列号异常！", licenceMessage());
        // Vector mode makes the save write path operators rather than an image, which the
        // appearance checks below depend on.
        view.setVectorSign(true);
        view.openHandwriting();
        stroke(view.pdfView, MotionEvent.TOOL_TYPE_STYLUS, ZIGZAG);
        assertTrue(view.isHaveHandwriting());

        view.doSaveHandwriting();
        settle();

        // A completed save clears the pending ink, which is why settle runs before this check.
        assertFalse(view.isHaveHandwriting());
        try (PDDocument pd = saved()) {
            List<PDAnnotation> stamps = stamps(pd);
            assertEquals(1, stamps.size());
            String ap = content(stamps.get(0));
            // BMC opens a marked-content section, c draws curves, and h then f close and fill a
            // path: the stroke is saved as filled outlines, not stroked lines.
            assertTrue(ap, ap.contains("/Handwriting BMC") && ap.contains(" c\n") && ap.contains(" h\nf"));
            // 140 px × 612 / 320 = 267.75 pt, so the 250–330 bounds leave room for the pen's width
            // on each side; 50 px × 612 / 320 ≈ 96 pt, above 80.
            PDRectangle r = stamps.get(0).getRectangle();
            // The zigzag spans about 140 x 50 px on a 320 px wide view of a 612 pt page.
            assertTrue(r.toString(), r.getWidth() > 250 && r.getWidth() < 330 && r.getHeight() > 80);
        }
    }

    /**
     * Colour and width set before the stroke apply to it; drawing the whole view into a bitmap and
     * sampling LINE's middle at (120, 250) checks the ink is red.
     */
    @Test
    public void undoRedoPenAndEraserOnPageHandwriting() throws Exception {
        openInApp();
        view.openHandwriting();
        view.setPenColor(Color.RED);
        view.setPenWidth(6);
        stroke(view.pdfView, MotionEvent.TOOL_TYPE_STYLUS, LINE);

        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(shot));
        int px = shot.getPixel(120, 250);
        // Red above 200 with green below 60 accepts anti-aliased red and rejects black or grey.
        assertTrue(Integer.toHexString(px), Color.red(px) > 200 && Color.green(px) < 60);

        // With one stroke, undo leaves no ink and enables redo, and redo brings the stroke back.
        view.undoHandwriting();
        assertFalse(view.isHaveHandwriting());
        assertTrue(view.isCanRedo());
        view.redoHandwriting();
        assertTrue(view.isHaveHandwriting());

        // With the eraser on, a short finger stroke across LINE's middle removes the only stroke,
        // so no handwriting is left.
        view.doEraserHandwriting(true);
        stroke(view.pdfView, MotionEvent.TOOL_TYPE_FINGER, new float[]{120, 250}, new float[]{121, 250});
        assertFalse(view.isHaveHandwriting());
    }

    @Test
    public void undoWithNothingWrittenChangesNothing() throws Exception {
        // Undo and redo on an empty history change nothing and must not create an undo entry.
        openInApp();
        view.openHandwriting();
        view.undoHandwriting();
        view.redoHandwriting();
        assertFalse(view.isCanUndo());
        assertFalse(view.isHaveHandwriting());
    }

    @Test
    public void withoutCopyrightKeyHandwritingDoesNotOpen() throws Exception {
        // open sets the given key in place of PDFNewActivity's; the stroke is still dispatched so
        // that an open pad would have recorded it.
        open("");
        view.openHandwriting();
        stroke(view.pdfView, MotionEvent.TOOL_TYPE_STYLUS, ZIGZAG);
        assertFalse(view.isHaveHandwriting());
    }

    // ---- PDFHandWriteView (AlmeTixView) ----

    private PDFHandWriteView openPen() throws IOException {
        // Puts the pad over the app's view; the width assert ties pad pixels to view pixels, which
        // the 612 / 320 scaling in later tests assumes.
        openInApp();
        PDFHandWriteView pen = new PDFHandWriteView(activity);
        view.openHandWriteAnnotation(pen, pen);
        settle();
        assertEquals(view.getWidth(), pen.getWidth());
        return pen;
    }

    @Test
    public void handwriteViewSavesItsInkAsImageStamp() throws Exception {
        PDFHandWriteView pen = openPen();
        stroke(pen, MotionEvent.TOOL_TYPE_FINGER, ZIGZAG);
        stroke(pen, MotionEvent.TOOL_TYPE_FINGER, LINE);
        // Undo drops LINE and redo restores it; eraser mode then removes it with a stroke over its
        // middle, and cancelling goes back to drawing without restoring it.
        pen.doUndoHandwriteInfo();
        pen.doRedoHandwriteInfo();
        pen.doEarseHandwriteInfo();
        stroke(pen, MotionEvent.TOOL_TYPE_FINGER, new float[]{120, 250}, new float[]{122, 250});
        pen.cancelEarseHandwriteInfo();
        // bottom < 150 shows LINE (y 250) is gone, while left < 60 and right > 200 show the
        // zigzag's 60–200 span plus stroke width is still there.
        RectF ink = pen.getAdjustiveCoordinatesRect(1);
        assertTrue(ink.toString(), ink.left < 60 && ink.right > 200 && ink.bottom < 150);

        // After this save and settle the pad must be empty and out of the view tree, and the page
        // must hold one image stamp.
        view.doSaveHandwriteInfoSync(true, false, pen);
        settle();

        assertTrue(pen.isEmpty());
        assertNull(pen.getParent());
        try (PDDocument pd = saved()) {
            List<PDAnnotation> stamps = stamps(pd);
            assertEquals(1, stamps.size());
            // The width compare turns pixels into points, for example 150 px × 612 / 320 ≈ 287 pt,
            // within 3 pt.
            assertTrue(hasImage(stamps.get(0)));
            // 612 / 320 points per pixel: the ink box is ~150 px wide.
            assertEquals(ink.width() * 612 / 320f, stamps.get(0).getRectangle().getWidth(), 3);
        }
    }

    @Test
    public void penSettingsWindowStoresAndAppliesTheChoice() throws Exception {
        PDFHandWriteView pen = openPen();
        // The settings open in a popup; every radio button and seek bar in its content view is
        // collected, and clicking the ones labelled with the wanted colour and pen type selects
        // them, as the two asserts confirm.
        pen.doSettingHandwriteInfo();
        View window = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (android.widget.RadioButton b : all(window, android.widget.RadioButton.class, new ArrayList<android.widget.RadioButton>())) {
            if ("红".contentEquals(b.getText()) || "毛笔".contentEquals(b.getText())) {
                b.performClick();
            }
        }
        // The first seek bar sets the width; 20 is the brush width the height check below expects.
        all(window, android.widget.SeekBar.class, new ArrayList<android.widget.SeekBar>()).get(0).setProgress(20);
        assertEquals(Color.RED, pen.getPenColor());
        assertEquals(PDFHandWriteView.TYPE_BRUSHPEN, pen.getPenType());

        // Opening the annotation again puts the configured pad back in place before the red LINE
        // is drawn.
        view.openHandWriteAnnotation(pen, pen);
        stroke(pen, MotionEvent.TOOL_TYPE_FINGER, LINE);
        // The export covers only the ink box, so its height is about the 20 px brush plus LINE's 2
        // px rise: 22, within 3.
        Bitmap ink = pen.exportToBitmapArea(pen.getAdjustiveCoordinatesRect(1));
        // The brush at full pressure is 20 px wide.
        assertEquals(22, ink.getHeight(), 3);
        // The bitmap's centre lies on the line, so it must carry the chosen red.
        int px = ink.getPixel(ink.getWidth() / 2, ink.getHeight() / 2);
        assertTrue(Integer.toHexString(px), Color.red(px) > 200 && Color.green(px) < 60);
    }

    @Test
    public void handwriteViewSavesVectorStampInBatchMode() throws Exception {
        PDFHandWriteView pen = openPen();
        // Vector mode is switched on after the pad is open and still applies to this save.
        view.setVectorSign(true);
        stroke(pen, MotionEvent.TOOL_TYPE_FINGER, ZIGZAG);

        view.doSaveHandwriteInfo(true, false, pen);
        settle();

        try (PDDocument pd = saved()) {
            List<PDAnnotation> stamps = stamps(pd);
            assertEquals(1, stamps.size());
            String ap = content(stamps.get(0));
            // q saves the graphics state, and 1 J and 1 j set round caps and joins; the prefix may
            // open the stream or a later line.
            assertTrue(ap, ap.startsWith("q 1 J 1 j") || ap.contains("\nq 1 J 1 j"));
            // m, l and S move, draw lines and stroke: this pad saves stroked polylines, unlike the
            // filled outlines of page handwriting.
            assertTrue(ap, ap.contains(" m\n") && ap.contains(" l\n") && ap.contains("S\n"));
            assertFalse(hasImage(stamps.get(0)));
        }
    }

    @Test
    public void penSignsTheNamedSignatureField() throws Exception {
        PDFHandWriteView pen = openPen();
        stroke(pen, MotionEvent.TOOL_TYPE_FINGER, ZIGZAG);

        // The ink goes into the field named sign that writePdf created.
        view.doSaveSignByFieldName(pen, "sign");
        settle();

        try (PDDocument pd = saved()) {
            List<PDAnnotation> stamps = stamps(pd);
            assertEquals(1, stamps.size());
            PDRectangle r = stamps.get(0).getRectangle();
            // Only the left and top edges are pinned to the field's 100 and 560; width and height
            // are not checked.
            assertEquals(100, r.getLowerLeftX(), 1);
            assertEquals(560, r.getUpperRightY(), 1);
        }
    }

    @Test
    public void emptyHandwriteViewSignsNothing() throws Exception {
        PDFHandWriteView pen = openPen();
        // canSave is false before any stroke; signing must then add no stamp, and stamps ignores
        // the field widget, so zero is exact.
        assertFalse(pen.canSave());

        view.doSaveSignByFieldName(pen, "sign");
        settle();

        try (PDDocument pd = saved()) {
            assertEquals(0, stamps(pd).size());
        }
    }

    @Test
    public void areaHandwritingSavesInsideTheChosenArea() throws Exception {
        openInApp();
        view.openAreaHandwrite(activity);
        AreaView area = null;
        // The area view is found by type among rootLayout's children; the last match wins.
        for (int i = 0; i < view.rootLayout.getChildCount(); i++) {
            if (view.rootLayout.getChildAt(i) instanceof AreaView) {
                area = (AreaView) view.rootLayout.getChildAt(i);
            }
        }
        assertNotNull(area);
        settle();
        // A copy of the frame taken before closing detaches the area; it gives the pixel rectangle
        // that the stroke and the width check use.
        RectF frame = new RectF(area.getFloatFrameRect());
        PDFHandWriteView pen = new PDFHandWriteView(activity);
        ((ViewGroup) view.rootLayout).addView(pen);
        settle();
        // The stroke runs corner to corner 10 px inside the frame, so all ink falls within the
        // chosen area.
        stroke(pen, MotionEvent.TOOL_TYPE_FINGER, new float[]{frame.left + 10, frame.top + 10},
                new float[]{frame.centerX(), frame.centerY()}, new float[]{frame.right - 10, frame.bottom - 10});

        // Closing with true saves the pad's ink, after which the area view must be detached.
        view.closeAreaHandwrite(pen, true);
        settle();

        assertNull(area.getParent());
        try (PDDocument pd = saved()) {
            List<PDAnnotation> stamps = stamps(pd);
            assertEquals(1, stamps.size());
            // The width check uses the frame, not the ink: a 200 px frame, for instance, gives
            // 382.5 pt, within 4.
            assertTrue(hasImage(stamps.get(0)));
            // The image stands in the area's frame (612 pt over 320 px).
            assertEquals(frame.width() * 612 / 320f, stamps.get(0).getRectangle().getWidth(), 4);
        }
    }

    // ---- E-pen (PennableLayout) ----

    @Test
    public void ePenInkSavesAsPageImage() throws Exception {
        openInApp();
        // openEBHandwriteView must return the layout it attached; strokes go straight to it, and
        // isDataModified confirms it took them.
        PennableLayout layout = view.openEBHandwriteView();
        assertNotNull(layout);
        settle();
        stroke(layout, MotionEvent.TOOL_TYPE_STYLUS, ZIGZAG);
        assertTrue(layout.isDataModified());

        // Saving with true must detach the layout and add one image stamp.
        view.doSaveEBHandwriteSync(true);
        settle();

        assertNull(layout.getParent());
        try (PDDocument pd = saved()) {
            List<PDAnnotation> stamps = stamps(pd);
            assertEquals(1, stamps.size());
            assertTrue(hasImage(stamps.get(0)));
        }
    }

    // ---- pressure strokes (SPHandwritingInfo / SPHandwritingUtils) ----

    @Test
    public void pressureStrokesSaveAsHandwritingStamp() throws Exception {
        openInApp();
        // Strokes are built here without touch events: each point carries its own pressure, action
        // and tool type.
        SPHandwritingInfo info = new SPHandwritingInfo(view.pdfView, 0, true, "admin", "u1", "{}", true);
        info.setPenColor(Color.BLUE);
        info.setPenWidth(6);
        float[][] pts = ZIGZAG;
        for (int i = 0; i < pts.length; i++) {
            // The first point is the down, the last the up and every other a move, so the five
            // points make one stroke.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == pts.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Every point has the same 0.8 pressure; the action is given both to the point and to
            // addPoint.
            info.addPoint(new SPTimedPoint(pts[i][0], pts[i][1], 0.8f, action, MotionEvent.TOOL_TYPE_STYLUS), action);
        }
        LinkedList<SPHandwritingInfo> infos = new LinkedList<SPHandwritingInfo>();
        infos.add(info);

        // The single-stroke list is saved directly, and 0 is the required result.
        assertEquals(0, new SPHandwritingUtils(view.pdfView, infos, true).saveHandwriting());

        try (PDDocument pd = saved()) {
            List<PDAnnotation> stamps = stamps(pd);
            assertEquals(1, stamps.size());
            String ap = content(stamps.get(0));
            // BMC and EMC must bracket the stroke as marked content in the stamp's appearance.
            assertTrue(ap, ap.contains("/Handwriting BMC") && ap.contains("EMC"));
        }
    }

    // ---- sign pad (SPSignDocViews with SPSlate) ----

    private static <T extends View> List<T> all(View root, Class<T> type, List<T> into) {
        // Depth-first, parent before children in index order, so get(0) is the first match in
        // layout order; matches are appended to into, which is returned.
        if (type.isInstance(root)) {
            into.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                all(((ViewGroup) root).getChildAt(i), type, into);
            }
        }
        return into;
    }

    @Test
    public void signPadHandsItsVectorSignatureToTheReader() throws Exception {
        openInApp();
        // The pad is built against pdfView and the reader view with an empty intent, and added
        // inside rootLayout.
        SPSignDocViews pad = new SPSignDocViews(activity, view.pdfView, view, new Intent());
        view.rootLayout.addView(pad);
        settle();
        // The first SPSlate in the pad's tree is the drawing surface.
        SPSlate slate = all(pad, SPSlate.class, new ArrayList<SPSlate>()).get(0);
        stroke(slate, MotionEvent.TOOL_TYPE_FINGER, ZIGZAG);
        // The colour changes between the strokes, so one stamp must hold two strokes in two
        // colours.
        slate.setPenColor(Color.RED);
        stroke(slate, MotionEvent.TOOL_TYPE_FINGER, LINE);

        // The first ImageButton in the pad's tree is taken as the confirm button; clicking it
        // hands the signature over, and settle waits for the save.
        all(pad, android.widget.ImageButton.class, new ArrayList<android.widget.ImageButton>()).get(0).performClick();
        settle();

        try (PDDocument pd = saved()) {
            List<PDAnnotation> stamps = stamps(pd);
            assertEquals(1, stamps.size());
            assertFalse(hasImage(stamps.get(0)));
            // Splitting on the marker gives one leading piece plus one per stroke, so two strokes
            // give 3.
            String[] strokes = content(stamps.get(0)).split("/Handwriting BMC");
            assertEquals(3, strokes.length);
            for (int i = 1; i < strokes.length; i++) { // each stroke is painted before the next colour is set
                assertTrue(strokes[i], strokes[i].contains("S f\nEMC"));
            }
        }
    }

    // ---- dingzheng pads ----

    @Test
    public void commentPopOpensHandwriteActivityWhichSavesTheInkAsPng() throws Exception {
        // The static cache path points into this test's temp folder, so the PNG the pad writes
        // stays among the test's files.
        ViewPagerActivity.CACHE_BITMAP_PATH = tmp.newFolder("cache").getPath();
        View anchor = new View(activity);
        activity.setContentView(anchor);
        CommentPop pop = new CommentPop(activity, anchor, 0, 0, new ArrayList<BitmapInfo>());
        // The three pen widths are set here; the started intent carries the middle one as the
        // string 4.0.
        pop.setPenWidth(2, 4, 6);
        pop.showPopWindow();
        pop.getPopWindow().getContentView().findViewById(com.almetix.dingzheng.R.id.add_comment).performClick();
        // Clicking add_comment starts HandwriteActivity for a result, and the recorded intent is
        // reused to build that activity.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("4.0", started.getStringExtra("mediumPenWidth"));

        HandwriteActivity pad = Robolectric.buildActivity(HandwriteActivity.class, started).setup().get();
        View pennable = pad.findViewById(com.almetix.dingzheng.R.id.pennable);
        settle();
        stroke(pennable, MotionEvent.TOOL_TYPE_FINGER, ZIGZAG);
        // Saving with ink must finish the activity with result code 2, isDismiss true and the path
        // of the PNG.
        pad.findViewById(com.almetix.dingzheng.R.id.tv_save).performClick();

        assertTrue(pad.isFinishing());
        assertEquals(2, shadowOf(pad).getResultCode());
        Intent result = shadowOf(pad).getResultIntent();
        assertTrue(result.getBooleanExtra("isDismiss", false));
        Bitmap png = BitmapFactory.decodeFile(result.getStringExtra("bitmapPath"));
        assertNotNull(png);
        // More than 100 inked pixels show the zigzag was drawn into the file.
        assertTrue(inked(png) > 100);
    }

    @Test
    public void handwriteActivityWithoutInkStaysOpen() throws Exception {
        // The pen widths go in as strings, the same form CommentPop sends.
        Intent intent = new Intent(activity, HandwriteActivity.class)
                .putExtra("minPenWidth", "2").putExtra("mediumPenWidth", "4").putExtra("maxPenWidth", "6");
        HandwriteActivity pad = Robolectric.buildActivity(HandwriteActivity.class, intent).setup().get();

        pad.findViewById(com.almetix.dingzheng.R.id.tv_save).performClick();

        // With no ink, saving keeps the activity open and only shows a toast.
        assertFalse(pad.isFinishing());
        assertEquals("没有手写内容！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void handwritePopSavesItsInkAndOpensFullScreenWithItsPenWidths() throws Exception {
        // The pop appends each saved bitmap to this list, which the test owns.
        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
        HandwritePop pop = new HandwritePop(activity, bitmaps);
        pop.showPopWindow();
        View content = pop.getPopWindow().getContentView();
        settle();
        content.findViewById(com.almetix.dingzheng.R.id.tv_save).performClick(); // a blank pad keeps nothing
        // The pop still showing and the list still empty confirm that the blank save kept nothing.
        assertTrue(pop.isShowing());
        assertEquals(0, bitmaps.size());
        stroke(content.findViewById(com.almetix.dingzheng.R.id.pennable), MotionEvent.TOOL_TYPE_FINGER, ZIGZAG);
        // full_screen starts HandwriteActivity with the pop's own pen widths, since the test sets
        // none; the maximum arrives as 7.0, and building the activity from that intent must
        // succeed.
        content.findViewById(com.almetix.dingzheng.R.id.full_screen).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("7.0", started.getStringExtra("maxPenWidth"));
        assertNotNull(Robolectric.buildActivity(HandwriteActivity.class, started).setup().get());

        // Saving with ink closes the pop and appends exactly one bitmap.
        content.findViewById(com.almetix.dingzheng.R.id.tv_save).performClick();

        assertFalse(pop.isShowing());
        assertEquals(1, bitmaps.size());
        assertTrue(inked(bitmaps.get(0)) > 100);
    }

    // ---- E-pen ink in vector mode, the sign pad over the reader

    /** The point of view pixels (x, y) on the page, in page units. */
    private PointF user(float[] xy) {
        PointF p = new PointF(xy[0], xy[1]);
        // coordinateViewToUser converts p in place for page 0, from view pixels into page units.
        view.pdfView.coordinateViewToUser(0, p);
        return p;
    }

    /** The first point a stamp's appearance moves to. */
    private static PointF firstMove(PDAnnotation a) throws IOException {
        // Matches the first x y m operator in the appearance; the numbers may be negative or
        // fractional.
        Matcher m = Pattern.compile("([-0-9.]+) ([-0-9.]+) m").matcher(content(a));
        assertTrue(m.find());
        return new PointF(Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)));
    }

    @Test
    public void ePenInkInVectorModeSavesAsVectorStamps() throws Exception {
        openInApp();
        // With T7 mode on, both saves below are checked for path operators; the listener counts
        // one callback per save.
        view.setSupportEbenT7Mode(true);
        final int[] saves = {0};
        view.setOnHandwritingSavedListener(new OnHandwritingSavedListener() {
            @Override
            public void onHandwritingSaved(JSONArray data) {
                saves[0]++;
            }
        });
        PennableLayout layout = view.openEBHandwriteView();
        settle();
        stroke(layout, MotionEvent.TOOL_TYPE_STYLUS, ZIGZAG);
        // The sync save clears the modified flag, so the second stroke starts a fresh stamp.
        view.doSaveEBHandwriteSync(true);
        assertFalse(layout.isDataModified());
        // Turning relative vectors off affects only the second save, which is why the two stamps
        // differ in how their points are written.
        view.setSaveRelativeVector(false);
        stroke(layout, MotionEvent.TOOL_TYPE_STYLUS, LINE);
        view.doSaveEBHandwriteSync(true);
        assertEquals(2, saves[0]);

        try (PDDocument pd = saved()) {
            List<PDAnnotation> stamps = stamps(pd);
            assertEquals(2, stamps.size());
            PDRectangle r = stamps.get(0).getRectangle();
            // Both ends of the zigzag, converted to page units, must fall inside the first stamp,
            // and its first move must equal the first point minus the rectangle's lower-left
            // corner.
            PointF first = user(ZIGZAG[0]);
            assertTrue(r.contains(first.x, first.y) && r.contains(user(ZIGZAG[4]).x, user(ZIGZAG[4]).y));
            assertEquals(first.x - r.getLowerLeftX(), firstMove(stamps.get(0)).x, 0.5f); // relative
            assertEquals(first.y - r.getLowerLeftY(), firstMove(stamps.get(0)).y, 0.5f);
            assertEquals(user(LINE[0]).x, firstMove(stamps.get(1)).x, 0.5f); // page coordinates
            assertEquals(user(LINE[0]).y, firstMove(stamps.get(1)).y, 0.5f);
            // The second stamp writes page coordinates, and its appearance also contains a cm
            // matrix.
            assertTrue(content(stamps.get(1)).contains(" cm"));
        }
    }

    @Test
    public void signPadOverTheReaderClosesAndItsInkFillsTheStamp() throws Exception {
        openInApp();
        // Unlike the earlier pad, this one is added to the reader's parent, over the whole view.
        SPSignDocViews pad = new SPSignDocViews(activity, view.pdfView, view, new Intent());
        ((ViewGroup) view.getParent()).addView(pad);
        settle();
        stroke(all(pad, SPSlate.class, new ArrayList<SPSlate>()).get(0), MotionEvent.TOOL_TYPE_FINGER, ZIGZAG);
        View confirm = all(pad, android.widget.ImageButton.class, new ArrayList<android.widget.ImageButton>()).get(0);
        int[] at = new int[2];
        confirm.getLocationInWindow(at);
        // Real down and up events at the button's centre in window coordinates go through
        // hit-testing from the root, so the tap lands only if the pad is on top.
        float[] centre = {at[0] + confirm.getWidth() / 2f, at[1] + confirm.getHeight() / 2f};
        confirm.getRootView().dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, 0, centre));
        confirm.getRootView().dispatchTouchEvent(event(MotionEvent.ACTION_UP, MotionEvent.TOOL_TYPE_FINGER, 50, centre));
        settle();

        // Confirming must detach the pad and leave a stamp.
        assertNull(pad.getParent());
        try (PDDocument pd = saved()) {
            PDRectangle r = stamps(pd).get(0).getRectangle();
            // renderImage(0) renders at 72 dpi, one pixel per point, so the ink's horizontal
            // extent in pixels compares directly with the stamp width in points, within 10%.
            BufferedImage page = new PDFRenderer(pd).renderImage(0);
            int left = page.getWidth();
            int right = -1;
            for (int y = 0; y < page.getHeight(); y++) {
                for (int x = 0; x < page.getWidth(); x++) {
                    // Every pixel that is not pure white counts, so the extent covers all ink on
                    // the page.
                    if ((page.getRGB(x, y) & 0xffffff) != 0xffffff) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
                }
            }
            assertEquals(r.getWidth(), right - left + 1, r.getWidth() * 0.1f);
        }
    }

    // ---- the pen eraser over a saved vector stamp

    @Test
    public void penEraserErasesTheStrokesOfASavedVectorStamp() throws Exception {
        openInApp();
        view.setVectorSign(true);
        view.openHandwriting();
        stroke(view.pdfView, MotionEvent.TOOL_TYPE_STYLUS, ZIGZAG);
        stroke(view.pdfView, MotionEvent.TOOL_TYPE_STYLUS, LINE);
        view.doSaveHandwriting();
        settle();
        // Erasing saved stamps must be allowed before the eraser is switched on.
        view.setCanEraseAnnot(true);
        view.doEraserHandwriting(true);
        AnnotationsTest.settle(view.getDocument()); // the eraser finds no stamp while page tiles render
        // The erase stroke crosses LINE's middle at (120, 250).
        stroke(view.pdfView, MotionEvent.TOOL_TYPE_FINGER, new float[]{120, 250}, new float[]{121, 250});
        try (PDDocument pd = saved()) {
            String ap = content(stamps(pd).get(0));
            assertEquals(ap, 1, ap.split("h\nf").length - 1); // the line's outline is gone, the zigzag's stays
        }
        AnnotationsTest.settle(view.getDocument());
        // (130, 90) is the zigzag's third point; erasing it leaves no stroke in the stamp.
        stroke(view.pdfView, MotionEvent.TOOL_TYPE_FINGER, new float[]{130, 90}, new float[]{131, 91});
        try (PDDocument pd = saved()) {
            assertTrue(stamps(pd).isEmpty()); // no stroke left: the stamp goes
        }
    }
}
