/*
 * Opens generated PDFs in the app under Robolectric and drives IAppPDFView either through its API
 * or through touch events. The outcome is checked either in the file written by saveAsDocument and
 * reloaded with PDFBox, or in the engine's SPDocument objects. writePdf builds the fixture, and
 * openInApp launches PDFNewActivity on it before each test. The fields activity, reader, view and
 * doc hold the open document, and closeDoc closes it afterwards. reopen, and one test that builds
 * its own IAppPDFView, replace all four fields, so the helpers always read whichever document is
 * current. Touch helpers wait for background tile rendering with settle and space their events in
 * looper time, so that taps, long presses and drags are each recognised as intended.
 */
package com.almetix.iapppdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;

import com.almetix.dingzheng.PDFPagesInfo;
import com.almetix.dingzheng.PagesPop;
import com.almetix.iapppdf.annotation.SPAnnotationsView;
import com.almetix.iapppdf.annotation.SPInkView;
import com.almetix.iapppdf.combobox.SPFieldListBoxView;
import com.almetix.iapppdf.edittext.SPFieldFromEditView;
import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.almetix.iapppdf.util.JsonAnnotUtil;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;
import com.zx.datafingerprint.PDFNewActivity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Annotations, form fields, watermarks and the SDK's panels on PDFs made here, opened as the app
 * opens them: PDFNewActivity hands IAppPDFView its own copyright key and AppRegister answers with
 * its "序列号异常！" dialog; the jobs are tried behind that dialog and checked in the saved file.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationsTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards. File names still carry
     * nanoTime because some tests write more than one PDF into the same folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * All four fields are assigned together in openInApp and in reopen.
     * withoutCopyrightKeyTheViewRefusesToEdit reassigns reader, view and doc itself, so the
     * helpers that read these fields follow the document it opens.
     */
    private Activity activity;
    /**
     * This is the engine-side document. annots(int) and field read it directly to see the state
     * without saving, and saveAsDocument writes it out for the PDFBox checks.
     */
    private SPDocument doc;
    private IAppPDFView reader;
    private SPView view;

    /**
     * Two Letter pages: "Hello Fingerprint" on page 1; fields "name" (text), "city" (combo box:
     * Beijing, Shanghai) and "sign" (unsigned signature) on page 1; outline "Chapter" → page 1 with
     * child "Section" → page 2.
     */
    private File writePdf() throws IOException {
        // The nanoTime suffix keeps two fixtures written in the same test, as in
        // bookmarkPickShowsItsPlaceAndAFitEntryItsPage, from overwriting each other.
        File f = new File(tmp.getRoot(), "form" + System.nanoTime() + ".pdf");
        try (PDDocument pd = new PDDocument()) {
            // PDRectangle.LETTER is 612 × 792 pt, which is the page size that dark() and the wrap
            // test rely on. Page 2 gives the outline child and the page-2 notes somewhere to
            // point.
            PDPage[] pages = {new PDPage(PDRectangle.LETTER), new PDPage(PDRectangle.LETTER)};
            for (PDPage page : pages) {
                pd.addPage(page);
            }
            // The text baseline sits at (72, 700) in 24 pt Helvetica. The picture-stamp test later
            // covers this area with its box from 60..310 × 690..730.
            try (PDPageContentStream cs = new PDPageContentStream(pd, pages[0])) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                cs.newLineAtOffset(72, 700);
                cs.showText("Hello Fingerprint");
                cs.endText();
            }
            // The default resources register Helvetica as /Helv, which is the font the default
            // appearance string "/Helv 12 Tf 0 g" names. Fields therefore have a font to draw
            // their values with.
            PDAcroForm form = new PDAcroForm(pd);
            pd.getDocumentCatalog().setAcroForm(form);
            PDResources res = new PDResources();
            res.put(COSName.getPDFName("Helv"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
            form.setDefaultResources(res);
            form.setDefaultAppearance("/Helv 12 Tf 0 g");
            PDTextField name = new PDTextField(form);
            name.setPartialName("name");
            PDComboBox city = new PDComboBox(form);
            city.setPartialName("city");
            city.setOptions(Arrays.asList("Beijing", "Shanghai"));
            PDSignatureField sign = new PDSignatureField(form);
            sign.setPartialName("sign");
            // Each row of rects is {llx, lly, urx, ury}, while PDRectangle takes a width and
            // height. For example, {72, 600, 300, 630} becomes a 228 × 30 box at (72, 600), and
            // the sign field's box is 228 × 80 at (72, 400), which photoIsPutIntoTheNamedField
            // expects back.
            PDTerminalField[] fields = {name, city, sign};
            float[][] rects = {{72, 600, 300, 630}, {72, 540, 300, 570}, {72, 400, 300, 480}};
            for (int i = 0; i < fields.length; i++) {
                // A new terminal field comes with one widget. Per the PDF form model, the widget
                // goes into the page's /Annots array and the field into the form's /Fields, so it
                // appears both on page 1 and in lookups by name.
                PDAnnotationWidget w = fields[i].getWidgets().get(0);
                w.setRectangle(new PDRectangle(rects[i][0], rects[i][1], rects[i][2] - rects[i][0], rects[i][3] - rects[i][1]));
                w.setPage(pages[0]);
                w.setPrinted(true);
                pages[0].getAnnotations().add(w);
                form.getFields().add(fields[i]);
            }
            // The outline is a Chapter item pointing to page 1, with one child, Section, pointing
            // to page 2. bookmarkTreeExpandsAndGoesToTheChosenPage expects only the Chapter row to
            // show until it is expanded.
            PDDocumentOutline outline = new PDDocumentOutline();
            pd.getDocumentCatalog().setDocumentOutline(outline);
            PDOutlineItem chapter = new PDOutlineItem();
            chapter.setTitle("Chapter");
            chapter.setDestination(pages[0]);
            PDOutlineItem section = new PDOutlineItem();
            section.setTitle("Section");
            section.setDestination(pages[1]);
            chapter.addLast(section);
            outline.addLast(chapter);
            pd.save(f);
        }
        return f;
    }

    @Before
    public void openInApp() throws IOException {
        // A VIEW intent carrying a file Uri is the way the activity receives a document. setup()
        // runs the activity through create, start and resume.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(writePdf()));
        activity = Robolectric.buildActivity(PDFNewActivity.class, intent).setup().get();
        // The reader is taken as the first child of the activity's book_frame layout, and the cast
        // assumes PDFNewActivity puts an IAppPDFView there.
        reader = (IAppPDFView) ((ViewGroup) activity.findViewById(com.zx.datafingerprint.R.id.book_frame)).getChildAt(0);
        // Posted open and layout work must run before pdfView and the document are read, or the
        // fields would be read too early.
        idle();
        view = reader.pdfView;
        doc = reader.getDocument();
    }

    @After
    public void closeDoc() {
        // The document is closed after every test, including tests that replaced reader, so each
        // test opens its own fixture.
        reader.closeDocument();
    }

    private static void idle() {
        // This runs every task already due on the main looper without moving its clock. Delayed
        // tasks need ShadowLooper.idleMainLooper with a time span instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The document as saved now, read back with PDFBox. */
    private PDDocument saved() throws IOException {
        // saveAsDocument returns 0 here and -1 when the view refuses to edit. The caller owns the
        // loaded PDDocument, which is why every test wraps it in try-with-resources.
        File out = new File(tmp.getRoot(), "out" + System.nanoTime() + ".pdf");
        assertEquals(0, reader.saveAsDocument(out.getPath()));
        return Loader.loadPDF(out);
    }

    /** The annotations other than field widgets on a page of the saved document. */
    private static List<PDAnnotation> annots(PDDocument pd, int pageIndex) throws IOException {
        List<PDAnnotation> list = new ArrayList<PDAnnotation>();
        // Widgets are skipped because page 1 already carries the three field widgets from
        // writePdf. Without that filter, the indexes the tests use, such as get(0) for the first
        // note, would point at fields.
        for (PDAnnotation a : pd.getPage(pageIndex).getAnnotations()) {
            if (!(a instanceof PDAnnotationWidget)) {
                list.add(a);
            }
        }
        return list;
    }

    private static String appearance(PDAnnotation a) throws IOException {
        // ISO-8859-1 maps each byte to one char, so content-stream operators such as "(free) Tj"
        // can be searched for without any decoding error.
        return new String(a.getNormalAppearanceStream().getContentStream().toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static String licenceMessage() {
        // ProgressDialog extends AlertDialog, so it is excluded explicitly. The helper returns the
        // message of the first AlertDialog that is still showing, or null when there is none.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && !(d instanceof ProgressDialog)) {
                return String.valueOf(shadowOf((AlertDialog) d).getMessage());
            }
        }
        return null;
    }

    private File png(int w, int h) throws IOException {
        File f = tmp.newFile("photo" + System.nanoTime() + ".png");
        // A new TYPE_INT_RGB image is all black, and only its width-to-height ratio and its
        // existence matter to the stamp and photo tests.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /**
     * The author is always "admin", the same author the insert calls use, so filters by author
     * treat these notes like the inserted ones.
     */
    private static Annotation note(String text, String uniqueName) {
        Annotation a = new Annotation();
        a.setAnnoContent(text);
        a.setAuthorName("admin");
        a.setUniqueName(uniqueName);
        return a;
    }

    /**
     * The search is depth-first and pre-order and includes the root, so get(0) is the first match
     * in layout order. A view type that is absent yields an empty list.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static Button button(View root, String text) {
        for (Button b : find(root, Button.class)) {
            if (text.equals(b.getText().toString())) {
                return b;
            }
        }
        // Throwing instead of returning null makes a missing label fail with its text rather than
        // with a NullPointerException later.
        throw new AssertionError("no button " + text);
    }

    private List<SPAnnotation> annots(int pageIndex) {
        List<SPAnnotation> list = new ArrayList<SPAnnotation>();
        SPPage page = doc.getPages().getPage(pageIndex);
        // The engine keeps a page's annotations as a linked list, starting at loadAnnotation and
        // continuing through getNext. getType returns an int that matches SPAnnotSubtype ordinals,
        // which is how widgets are left out here, just as in the PDFBox overload.
        for (SPAnnotation a = page.loadAnnotation(); a != null; a = a.getNext()) {
            if (a.getType() != SPAnnotSubtype.SP_ANNOT_WIDGET.ordinal()) {
                list.add(a);
            }
        }
        return list;
    }

    private SPField field(String name) {
        // Only the chain of fields reached from getRootField through getNext is searched. A name
        // not on that chain yields null.
        for (SPField f = doc.getFields().getRootField(); f != null; f = f.getNext()) {
            if (name.equals(f.getName())) {
                return f;
            }
        }
        return null;
    }

    /** The view point of the user-space point (x, y) on page 1. */
    private PointF onPage(float x, float y) {
        // coordinateUserToView converts the array in place for page index 0. The result leaves
        // scrolling out, which is why the combo-box test subtracts its own scroll of 100.
        float[] p = {x, y};
        view.coordinateUserToView(0, p);
        return new PointF(p[0], p[1]);
    }

    private void touch(View target, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal and meta state is 0. The event goes straight to
        // target's dispatchTouchEvent, so it does not pass through the window.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        target.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Hit tests answer nothing while page tiles are rendered in the background, so wait until no
     * tile has been rendering for a while.
     */
    private void settle() {
        settle(doc);
    }

    public static void settle(SPDocument doc) {
        // The loop polls up to 300 times at 10 ms each, about 3 s, and stops once 10 polls in a
        // row find no rendering. A poll that finds rendering sets quiet back to 0. If rendering
        // never stops, the loop simply ends after 300 rounds without failing.
        for (int i = 0, quiet = 0; i < 300 && quiet < 10; i++) {
            quiet = doc.isRendering() ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Idling between polls lets results that the renderer posted to the main thread run,
            // so isRendering can become false.
            idle();
        }
    }

    /** Taps are a second apart, so two taps on one spot are never taken as a double tap. */
    private void tap(float x, float y) {
        // Moving the looper clock a second before the DOWN puts it far from any earlier tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        settle();
        // The events go to the reader, not to pdfView, so they take the same route the reader
        // gives real touches.
        touch(reader, MotionEvent.ACTION_DOWN, x, y);
        touch(reader, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    private void longPress(float x, float y) {
        settle();
        touch(reader, MotionEvent.ACTION_DOWN, x, y);
        // Holding the DOWN across one second of looper time lets a delayed long-press callback
        // fire before the UP arrives.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(reader, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    private SPAnnotationsView commentPanel(SPAnnotationsView.CommentsType type, PointF at) {
        // The panel is built directly, without a tap, and added under the reader's first child so
        // that find(reader, …) and button() can reach it.
        SPAnnotationsView panel = new SPAnnotationsView(activity, view, type, 0, at);
        ((ViewGroup) reader.getChildAt(0)).addView(panel);
        return panel;
    }

    // ---- notes and stamps put in through IAppPDFView, checked in the saved file

    @Test
    public void textAndFreeTextNotesAreSavedWhereTheyWerePut() throws IOException {
        // The licence dialog stays open while the jobs below still run and save.
        assertEquals("序列号异常！", licenceMessage()); // the jobs run behind the licence dialog
        // The doSave… calls take view coordinates, so the user-space point goes through onPage
        // first. The saved note is checked to be centred on (200, 300) within 1.
        PointF at = onPage(200, 300);
        reader.doSaveTextAnnot(note("text", "u-1"), at.x, at.y);
        Annotation free = note("free", "u-2");
        free.setAnnotFontColor(Color.RED);
        free.setAnnotFontSize(18);
        PointF at2 = onPage(100, 200);
        reader.doSaveFreeTextAnnot(free, at2.x, at2.y);
        // insertTextAnnotation takes a page index and user-space coordinates directly, so index 1
        // puts this note on page 2 with no conversion.
        reader.insertTextAnnotation(1, 100, 100, "page 2", "admin", null, "id-1");

        try (PDDocument pd = saved()) {
            List<PDAnnotation> page1 = annots(pd, 0);
            // The two notes come back in the order they were added, text first and then free text.
            assertEquals(2, page1.size());
            PDAnnotation text = page1.get(0);
            assertEquals("Text", text.getSubtype());
            assertEquals("text", text.getContents());
            assertEquals("u-1", text.getAnnotationName());
            PDRectangle r = text.getRectangle();
            // The centre is derived from the saved rect as llx + width / 2, and the same is done
            // for y.
            assertEquals(200, r.getLowerLeftX() + r.getWidth() / 2, 1);
            assertEquals(300, r.getLowerLeftY() + r.getHeight() / 2, 1);
            PDAnnotation freeText = page1.get(1);
            assertEquals("FreeText", freeText.getSubtype());
            assertEquals(100, freeText.getRectangle().getLowerLeftX(), 1);
            String da = freeText.getCOSObject().getString(COSName.DA);
            // The DA string carries the font size and the colour as rg components, so Color.RED
            // must appear as 1.0 0.0 0.0 after the 18 pt size.
            assertTrue(da, da.contains("18.0 Tf 1.0 0.0 0.0 rg"));
            assertTrue(appearance(freeText).contains("(free) Tj"));
            PDAnnotation onPage2 = annots(pd, 1).get(0);
            assertEquals("page 2", onPage2.getContents());
            // AnnotID is not a standard PDF key, so it is read straight from the COS dictionary.
            assertEquals("id-1", onPage2.getCOSObject().getString("AnnotID"));
        }
    }

    @Test
    public void soundNoteKeepsItsRecording() throws IOException {
        // The text is null because only the recording matters. The six bytes are described as 8000
        // Hz, mono and 16 bits per sample.
        Annotation sound = note(null, "u-s");
        sound.setSoundData(new byte[]{1, 2, 3, 4, 5, 6});
        sound.setSoundRate(8000);
        sound.setSoundChannels(1);
        sound.setSoundBitspersample(16);
        PointF at = onPage(300, 300);
        reader.doSaveSoundAnnot(sound, at.x, at.y);

        try (PDDocument pd = saved()) {
            PDAnnotation note = annots(pd, 0).get(0);
            assertEquals("Sound", note.getSubtype());
            // The recording is saved as a stream under the annotation's /Sound key, with the rate
            // in /R and the bytes as the stream's data.
            COSStream data = note.getCOSObject().getCOSStream(COSName.getPDFName("Sound"));
            assertEquals(8000, data.getInt(COSName.R));
            assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, data.createInputStream().readAllBytes());
        }
    }

    @Test
    public void vectorAndImageStampsAreSaved() throws IOException {
        // The first and third vector stamps differ in whether the content is wrapped in q…Q. The
        // image stamp in between is placed at (300, 100) with size 80 × 40.
        reader.insertVectorAnnotation(0, 100, 100, 50, 50, "q 0 0 m 50 50 l S Q", "admin", null, 0, "id-v", "u-v", null);
        reader.insertHandWriteAnnotation(0, 300, 100, 80, 40, png(8, 4).getPath(), "admin", null, 0, "id-i", "u-i", null);
        reader.insertVectorAnnotation(0, 400, 600, 30, 30, "0 0 m 30 30 l S", "admin", null, 0, "id-a", "u-a", null);

        try (PDDocument pd = saved()) {
            List<PDAnnotation> stamps = annots(pd, 0);
            assertEquals(3, stamps.size());
            // The third stamp's content has no q/Q wrapper but still ends up in its normal
            // appearance stream.
            assertTrue(appearance(stamps.get(2)).contains("30 30 l S")); // an appearance stream, not vector data
            assertEquals("Stamp", stamps.get(0).getSubtype());
            assertEquals("u-v", stamps.get(0).getAnnotationName());
            assertTrue(appearance(stamps.get(0)).contains("50 50 l S"));
            // The image stamp's rect equals the x, y, width and height passed in, whatever the 8 ×
            // 4 image's own proportions are.
            assertEquals(new PDRectangle(300, 100, 80, 40).toString(), stamps.get(1).getRectangle().toString());
            // The image reaches the appearance as at least one XObject in its resources.
            assertTrue(stamps.get(1).getNormalAppearanceStream().getResources().getXObjectNames().iterator().hasNext());
        }
    }

    /** A text note by admin on page 1, one by guest on page 2, a sound note and a stamp. */
    private void fourAnnotations() {
        // After these calls, page 1 holds three annotations in order (text, sound, stamp) and page
        // 2 holds guest's text note. Later indexes depend on this order.
        reader.insertTextAnnotation(0, 100, 100, "one", "admin", null, "id-1");
        reader.insertTextAnnotation(1, 100, 100, "two", "guest", null, "id-2");
        reader.insertSoundAnnotation(null, 0, 300, 300, "admin", new byte[]{1, 2}, 8000, 1, 16, null, "u-s");
        reader.insertVectorAnnotation(0, 100, 400, 50, 50, "q 0 0 m 50 50 l S Q", "admin", null, 0, "id-v", "u-v", null);
    }

    @Test
    public void annotationsAreListedByTypeFlagsAndTitle() {
        fourAnnotations();
        // Across both pages, type 2 yields the two text notes. The byte overload takes a mask,
        // where 1 | 4 is 5, and yields two. The int[] {2, 4} overload yields three, which is the
        // two text notes plus the sound note.
        assertEquals(2, reader.getAnnotationList(2).size());
        assertEquals(2, reader.getAnnotationList((byte) (1 | 4)).size());
        assertEquals(3, reader.getAnnotationList(new int[]{2, 4}).size());
        // Filtering by author "guest" within type 2 leaves only page 2's note, "two".
        List<Annotation> byGuest = reader.getAnnotationNewList("guest", 2);
        assertEquals(1, byGuest.size());
        assertEquals("two", byGuest.get(0).getAnnoContent());
    }

    @Test
    public void annotationsAreUpdatedAndDeleted() throws IOException {
        fourAnnotations();
        // The list follows page order, so get(0) is page 1's note "one".
        Annotation one = reader.getAnnotationList(2).get(0);
        one.setAnnoContent("one, changed");
        reader.doUpdateTextAnnotation(one);
        reader.updateTextAnnotContent("id-2", "two, changed");
        // updateAnnotRect moves the stamp found by id on page index 0 to (200, 500) and keeps its
        // 50 × 50 size, as checked further down.
        reader.updateAnnotRect("id-v", 0, 200, 500);
        reader.updateAnnotRect("no-such-id", 0, 10, 10); // an id not on the page moves nothing
        PointF at = onPage(400, 600);
        // The free-text note is the fourth annotation on page 1, which is why it is read back at
        // index 3.
        reader.doSaveFreeTextAnnot(note("free", "u-f"), at.x, at.y);
        Annotation free = reader.getAnnotationList(5).get(0);
        free.setAnnoContent("free, changed");
        free.setAnnotFontColor(Color.BLUE);
        free.setAnnotFontSize(20);
        reader.doUpdateFreeTextAnnotation(free);
        try (PDDocument pd = saved()) {
            assertEquals("one, changed", annots(pd, 0).get(0).getContents());
            assertEquals("two, changed", annots(pd, 1).get(0).getContents());
            assertEquals(new PDRectangle(200, 500, 50, 50).toString(), annots(pd, 0).get(2).getRectangle().toString());
            PDAnnotation freeText = annots(pd, 0).get(3);
            String ap = appearance(freeText);
            // The changed text is split over two lines, "(free, )" and "(changed)". The font line
            // is "/F1 20 Tf", followed on the next line by blue as "0 0 1 rg".
            assertTrue(ap, ap.contains("(free, ) Tj") && ap.contains("(changed) Tj") && ap.contains("/F1 20 Tf\n0 0 1 rg"));
        }

        // After the four deletions, page 1 keeps only the stamp and page 2 keeps guest's text
        // note.
        reader.doDeleteFreeTextAnnotation(reader.getAnnotationList(5).get(0));
        reader.deleteAnnotWithId("id-1");
        reader.deleteAnnotWithUniqueName("u-s");
        reader.deleteAllAnnotations(2); // admin's text notes: none left, guest's stays
        try (PDDocument pd = saved()) {
            assertEquals(Arrays.asList("Stamp"), subtypes(annots(pd, 0)));
            assertEquals(Arrays.asList("Text"), subtypes(annots(pd, 1)));
        }
    }

    private static List<String> subtypes(List<PDAnnotation> list) {
        List<String> names = new ArrayList<String>();
        for (PDAnnotation a : list) {
            names.add(a.getSubtype());
        }
        return names;
    }

    @Test
    public void annotationsAreHiddenShownMadeReadOnlyAndLocked() throws IOException {
        fourAnnotations();
        // The order matters: the sound note is hidden by unique name, all type-2 notes are hidden,
        // guest's notes are shown again, and only then is everything made read-only.
        reader.setAnnotationsVisibleByUnique(false, "u-s");
        reader.setAllAnnotationsVisible(false, 2);
        reader.setAnnotationsVisible(true, "guest");
        reader.setAllAnnotationsOnlyRead(true);
        try (PDDocument pd = saved()) {
            List<PDAnnotation> page1 = annots(pd, 0);
            // The indexes are 0 for admin's text, 1 for the sound note and 2 for the stamp, as
            // laid down by fourAnnotations.
            assertTrue(page1.get(0).isHidden() && page1.get(0).isReadOnly()); // admin's text
            assertTrue(page1.get(1).isHidden()); // the sound note
            assertFalse(page1.get(2).isHidden());
            assertFalse(annots(pd, 1).get(0).isHidden()); // guest's text shown again
        }

        reader.setAnnotLocked(true);
        // (125, 425) is the centre of the 50 × 50 stamp at (100, 400). Once annotations are
        // locked, a long press there opens no popup.
        PointF onStamp = onPage(125, 425);
        longPress(onStamp.x, onStamp.y);
        assertNull(shadowOf(activity.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void longPressMenuOnAShapeSetsWidthAndColourAndDeletes() throws IOException {
        drawRectangle();
        // (100, 275) lies on the left edge of the rectangle from 100..200 × 250..300 that
        // drawRectangle makes. The long press is aimed at the outline, not the inside.
        PointF onEdge = onPage(100, 275);
        longPress(onEdge.x, onEdge.y);
        ListView menu = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        // The menu entries are read through the adapter, whose items are strings, rather than from
        // the rendered rows.
        assertEquals(Arrays.asList("线宽", "颜色", "备注", "删除"), items((SPAnnotsAdapter) menu.getAdapter()));
        // Position 0 opens a dialog with a SeekBar. Progress 4 is saved as a border width of 4 in
        // /BS /W, which is checked after the save.
        menu.performItemClick(null, 0, 0);
        AlertDialog width = (AlertDialog) ShadowDialog.getLatestDialog();
        find(width.getWindow().getDecorView(), SeekBar.class).get(0).setProgress(4);
        width.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        longPress(onEdge.x, onEdge.y);
        menu = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 1, 1);
        Dialog picker = ShadowDialog.getLatestDialog();
        find(picker.getWindow().getDecorView(), GridLayout.class).get(0).getChildAt(4).performClick(); // red
        try (PDDocument pd = saved()) {
            PDAnnotation square = annots(pd, 0).get(0);
            assertEquals(4f, square.getCOSObject().getCOSDictionary(COSName.BS).getFloat(COSName.W), 0.01f);
            // The picked grid cell is saved as the stroke colour with RGB components 1, 0, 0.
            assertArrayEquals(new float[]{1, 0, 0}, square.getColor().getComponents(), 0.01f);
        }

        longPress(onEdge.x, onEdge.y);
        menu = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        // Position 3, the fourth entry, deletes the shape. The check is made in the engine's list,
        // without saving.
        menu.performItemClick(null, 3, 3);
        assertTrue(annots(0).isEmpty());
    }

    private static List<String> items(SPAnnotsAdapter adapter) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    @Test
    public void annotationsAreExportedAndImportedAsJson() throws IOException {
        fourAnnotations();
        // All three exports are taken before anything is deleted, so the JSON holds the text
        // notes, the sound note and the stamp.
        String[] json = {reader.exportAnnot(2), reader.exportAnnot(4), reader.exportAnnot(1)};
        reader.deleteAllAnnotations(2);
        reader.deleteAllAnnotations(4);
        reader.deleteAllStampAnnot();
        // deleteAllAnnotations(2) leaves guest's note in place, so id-2 is removed separately
        // before the null check.
        reader.deleteAnnotWithId("id-2");
        // With no annotation of a type left, exportAnnot returns null rather than empty JSON.
        assertNull(reader.exportAnnot(2));

        for (String j : json) {
            reader.importAnnot(j);
        }
        List<Annotation> back = reader.getAnnotationList(2);
        assertEquals(2, back.size());
        assertEquals("one", back.get(0).getAnnoContent());
        // The page number and coordinates come back as strings, so the page is compared as "0" and
        // the coordinates go through Float.parseFloat.
        assertEquals("0", back.get(0).getPageNo());
        assertEquals("two", back.get(1).getAnnoContent());
        assertEquals("1", back.get(1).getPageNo());
        assertEquals(100f, Float.parseFloat(back.get(1).getX()), 0.01f);
        Annotation sound = reader.getAnnotationList(4).get(0);
        assertArrayEquals(new byte[]{1, 2}, sound.getSoundData());
        // The Parcel round trip checks that the sound bytes, rate and bits per sample survive
        // being passed between activities.
        Parcel parcel = Parcel.obtain(); // as between activities
        sound.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Annotation passed = Annotation.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertArrayEquals(new byte[]{1, 2}, passed.getSoundData());
        assertEquals(8000, passed.getSoundRate());
        assertEquals(16, passed.getSoundBitspersample());
        Annotation stamp = reader.getAnnotationList(1).get(0); // the vector stamp comes back as vector data
        assertEquals("u-v", stamp.getUniqueName());
        assertEquals(400f, Float.parseFloat(stamp.getY()), 0.01f);
        try (PDDocument pd = saved()) {
            PDAnnotation vector = annots(pd, 0).get(2);
            // After import the vector stamp is at its original 100, 400, 50 × 50 rect, and its
            // line is drawn again in the appearance.
            assertEquals(new PDRectangle(100, 400, 50, 50).toString(), vector.getRectangle().toString());
            assertTrue(appearance(vector).contains("50 50 l S"));
        }

        Annotation free = note("free", "u-f");
        free.setAnnotFontColor(Color.RED);
        free.setAnnotFontSize(18);
        PointF at = onPage(400, 600);
        reader.doSaveFreeTextAnnot(free, at.x, at.y);
        // Free text, type 5, is exported and parsed back with JsonAnnotUtil. Its font size and
        // colour survive the trip.
        Annotation freeBack = new JsonAnnotUtil().getAnnotsFromJson(reader.exportAnnot(5)).get(0);
        assertEquals("free", freeBack.getAnnoContent());
        assertEquals(18, freeBack.getAnnotFontSize());
        assertEquals(Color.RED, freeBack.getAnnotFontColor());
    }

    // ---- form fields, watermarks, blank pages

    @Test
    public void formFieldsAreReadWrittenAndAdded() throws IOException {
        reader.setFieldContent("name", "Zhang San");
        assertEquals("Zhang San", reader.getFieldContent("name"));
        // Only the one value that was set is listed, because the combo and signature fields hold
        // none.
        assertEquals(Arrays.asList("Zhang San"), reader.getAllFieldContent());
        assertTrue(reader.hasFieldInDocument("city"));
        // addField takes a page index and the box as {llx, lly, urx, ury}. For example, {72, 100,
        // 200, 130} on index 1 becomes a 128 × 30 widget rect at (72, 100) on page 2.
        reader.addField(SPFields.FieldType.TEXT, 1, new float[]{72, 100, 200, 130}, "added");
        assertTrue(reader.hasFieldInDocument("added"));

        try (PDDocument pd = saved()) {
            PDAcroForm form = pd.getDocumentCatalog().getAcroForm();
            assertEquals("Zhang San", form.getField("name").getValueAsString());
            PDAnnotationWidget added = form.getField("added").getWidgets().get(0);
            assertEquals(new PDRectangle(72, 100, 128, 30).toString(), added.getRectangle().toString());
            // The widget's page is looked up among the saved pages, and index 1 is the second
            // page.
            assertEquals(1, pd.getPages().indexOf(added.getPage()));
        }
    }

    @Test
    public void photoIsPutIntoTheNamedField() throws IOException {
        // The photo becomes a Stamp filling the sign field's 228 × 80 box at (72, 400), even
        // though the image is 20 × 8.
        reader.insertPhotoIntoPDF(png(20, 8).getPath(), "sign");
        try (PDDocument pd = saved()) {
            PDAnnotation photo = annots(pd, 0).get(0);
            assertEquals("Stamp", photo.getSubtype());
            assertEquals(new PDRectangle(72, 400, 228, 80).toString(), photo.getRectangle().toString());
        }
    }

    @Test
    public void textWatermarksGoOnAPageAndOnTheDocument() throws IOException {
        // Both calls return true when the view may edit. The first targets page index 0 only, and
        // the second targets every page.
        assertTrue(reader.addTextWaterMark(0, null, "DRAFT", "wm", 0, 0, 0, 45, 0.5f, 1, 0, false, false));
        assertTrue(reader.addTextWaterMarkInDocument(null, "SECRET", "wm2", 0, 0, 0, 0, 0.5f, 1, 0, false, false));
        try (PDDocument pd = saved()) {
            List<PDAnnotation> page1 = annots(pd, 0);
            // Page 1 gets both watermarks, page-level first. Page 2 gets only the document-wide
            // one, and its own watermark appearance still draws the text.
            assertEquals(2, page1.size());
            assertEquals("Watermark", page1.get(0).getSubtype());
            assertEquals("wm", page1.get(0).getAnnotationName());
            assertTrue(appearance(page1.get(0)).contains("(DRAFT) Tj"));
            assertEquals("wm2", page1.get(1).getAnnotationName());
            List<PDAnnotation> page2 = annots(pd, 1);
            assertEquals(1, page2.size());
            assertTrue(appearance(page2.get(0)).contains("(SECRET) Tj"));
        }
    }

    @Test
    public void blankPageIsAdded() throws IOException {
        // The new page is appended after the two existing ones, at index 2, and has Letter size,
        // as the saved media box shows.
        reader.addBlankPage(0);
        assertEquals(3, reader.getPageCount());
        try (PDDocument pd = saved()) {
            assertEquals(3, pd.getNumberOfPages());
            assertEquals(PDRectangle.LETTER.toString(), pd.getPage(2).getMediaBox().toString());
        }
    }

    @Test
    public void annotationRectIsGivenInScreenCoordinates() {
        // The SPRect is {llx, lly, urx, ury} in user space. Its screen top-left is the user point
        // (100, 550) because PDF y grows upwards, and its width is 100 units times the page's
        // zoom.
        SPRect rect = new SPRect(100, 500, 200, 550);
        RectF atTop = reader.getAnnotRectInScreen(rect, 0);
        PointF topLeft = onPage(100, 550);
        assertEquals(topLeft.x, atTop.left, 0.5f);
        assertEquals(topLeft.y, atTop.top, 0.5f);
        assertEquals(100 * view.getPageRealZoom(0), atTop.width(), 1f);

        // Scrolling by 100 moves the rect up on screen by exactly view.getScrollY().
        reader.pdfViewScrollTo(0, 100);
        RectF scrolled = reader.getAnnotRectInScreen(rect, 0);
        assertEquals(atTop.top - view.getScrollY(), scrolled.top, 0.5f);
    }

    // ---- the branches

    @Test
    public void unknownIdOrNameDeletesNothing() {
        fourAnnotations();
        reader.deleteAnnotWithId("unknown");
        reader.deleteAnnotWithUniqueName("unknown");
        // Page 1 still holds the text, sound and stamp annotations from fourAnnotations.
        assertEquals(3, annots(0).size());
    }

    @Test
    public void unknownTypeListsNothing() {
        fourAnnotations();
        assertTrue(reader.getAnnotationList(9).isEmpty());
        assertTrue(reader.getAnnotationList((byte) 0).isEmpty());
    }

    @Test
    public void emptyFieldNameFindsNoField() {
        // An empty name matches no field, so nothing is written, reading gives null, and "name"
        // keeps its empty value.
        reader.setFieldContent("", "x");
        assertNull(reader.getFieldContent(""));
        assertFalse(reader.hasFieldInDocument(""));
        assertEquals("", reader.getFieldContent("name"));
    }

    /** Without a copyright key the SDK's view is read-only and refuses the editing jobs. */
    @Test
    public void withoutCopyrightKeyTheViewRefusesToEdit() throws IOException {
        reader.closeDocument();
        // This reader is built without the activity's key. Its layout of 612 × 792 gives it a size
        // to lay out pages in.
        reader = new IAppPDFView(activity);
        activity.setContentView(reader, new ViewGroup.LayoutParams(612, 792));
        // openDocument still succeeds with 0. Only the editing calls below are refused.
        assertEquals(0, reader.openDocument(writePdf().getPath()));
        idle();
        view = reader.pdfView;
        doc = view.getDocument();
        PointF at = onPage(200, 300);
        // A tap after openTextAnnotation opens no comment panel here, unlike in
        // tapAfterOpenTextAnnotationOpensTheCommentPanel.
        reader.openTextAnnotation();
        tap(at.x, at.y);
        assertTrue(find(reader, SPAnnotationsView.class).isEmpty());
        reader.doSaveTextAnnot(note("text", "u-1"), at.x, at.y);
        reader.insertVectorAnnotation(0, 100, 100, 50, 50, "q 0 0 m 50 50 l S Q", "admin", null, 0, "id-2", "u-2", null);
        reader.setFieldContent("name", "after");
        assertFalse(reader.addTextWaterMark(0, null, "DRAFT", "wm", 0, 0, 0, 45, 0.5f, 1, 0, false, false));
        reader.addBlankPage(0);
        assertNull(reader.getAnnotationList(2));
        assertNull(reader.getFieldContent("name"));
        // Every job above is refused, which is checked through its return value and through the
        // engine's state. Saving fails with -1, no note was added, there are still 2 pages, and
        // "name" is still empty.
        assertEquals(-1, reader.saveAsDocument(tmp.getRoot() + "/out.pdf"));
        assertTrue(annots(0).isEmpty());
        assertEquals(2, doc.getPages().getCount());
        assertEquals("", field("name").getValue());
    }

    // ---- the panels the reader opens on taps and long presses

    @Test
    public void tapAfterOpenTextAnnotationOpensTheCommentPanel() {
        PointF at = onPage(200, 300);
        reader.openTextAnnotation();
        tap(at.x, at.y);
        SPAnnotationsView panel = find(reader, SPAnnotationsView.class).get(0);
        // 保存 is disabled while the comment is empty and becomes usable once text is entered.
        assertFalse(button(panel, "保存").isEnabled()); // an empty comment cannot be saved
        find(panel, EditText.class).get(0).setText("check page");
        button(panel, "保存").performClick();

        List<SPAnnotation> notes = annots(0);
        assertEquals(1, notes.size());
        SPAnnotation note = notes.get(0);
        assertEquals(SPAnnotSubtype.SP_ANNOT_TEXT.ordinal(), note.getType());
        assertEquals("check page", note.getContents());
        SPRect r = note.getRect();
        // The note's rect is centred on the tapped user point (200, 300), within 1.
        assertEquals(200, (r.llx + r.urx) / 2, 1);
        assertEquals(300, (r.lly + r.ury) / 2, 1);
    }

    @Test
    public void freeTextPanelTakesColourAndSizeFromItsDialogs() {
        SPAnnotationsView panel = commentPanel(SPAnnotationsView.CommentsType.FreeText, onPage(100, 200));
        button(panel, "颜色").performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        GridLayout grid = find(picker.getWindow().getDecorView(), GridLayout.class).get(0);
        grid.getChildAt(4).performClick(); // red
        // Choosing a grid cell closes the colour picker.
        assertFalse(picker.isShowing());

        button(panel, "大小").performClick();
        AlertDialog sizeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("设置字体大小", shadowOf(sizeDialog).getTitle().toString());
        // Progress 12 is saved as a font size of 18, so the bar's zero is not a size of zero.
        find(sizeDialog.getWindow().getDecorView(), SeekBar.class).get(0).setProgress(12);
        sizeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        find(panel, EditText.class).get(0).setText("free text");
        button(panel, "保存").performClick();
        SPAnnotation note = annots(0).get(0);
        assertEquals(SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal(), note.getType());
        assertEquals("free text", note.getContents());
        // 0xffff0000 is opaque red in ARGB, which is how the engine stores the chosen colour.
        assertEquals(0xffff0000, note.getFontColor());
        assertEquals(18f, note.getFontSize(), 0.01f);
    }

    @Test
    public void tapOnANoteOpensItForEditingAndDeleting() {
        reader.insertTextAnnotation(0, 300, 300, "first", "admin", null, "id-1");
        // (310, 309) falls inside the note that insertTextAnnotation placed with its lower-left
        // corner at (300, 300).
        PointF onNote = onPage(310, 309);
        tap(onNote.x, onNote.y);
        SPAnnotationsView editor = find(reader, SPAnnotationsView.class).get(0);
        assertEquals("first", find(editor, EditText.class).get(0).getText().toString());
        find(editor, EditText.class).get(0).setText("second");
        button(editor, "保存").performClick();
        assertEquals("second", annots(0).get(0).getContents());
        // Saving writes the new text and closes the editor, so the next tap starts with no panel.
        assertTrue(find(reader, SPAnnotationsView.class).isEmpty());

        tap(onNote.x, onNote.y);
        // A second tap, a second later through tap(), reopens the editor, and 删除 removes the note
        // from the engine.
        button(find(reader, SPAnnotationsView.class).get(0), "删除").performClick();
        assertTrue(annots(0).isEmpty());
    }

    @Test
    public void inkPanelSavesTheStrokesAsAnInkAnnotation() {
        // openInkAnnotation returns true and adds an SPInkView under the reader, where the strokes
        // are drawn.
        assertTrue(reader.openInkAnnotation());
        SPInkView ink = find(reader, SPInkView.class).get(0);
        PointF a = onPage(100, 500);
        PointF b = onPage(250, 450);
        touch(ink, MotionEvent.ACTION_DOWN, a.x, a.y);
        // The middle point makes the stroke span x from 100 to 250 in user space, which the rect
        // check below relies on.
        touch(ink, MotionEvent.ACTION_MOVE, (a.x + b.x) / 2, a.y);
        touch(ink, MotionEvent.ACTION_MOVE, b.x, b.y);
        touch(ink, MotionEvent.ACTION_UP, b.x, b.y);
        assertTrue(reader.saveInkAnnotation());

        SPAnnotation annot = annots(0).get(0);
        assertEquals(SPAnnotSubtype.SP_ANNOT_INK.ordinal(), annot.getType());
        SPRect r = annot.getRect();
        assertEquals(100, r.llx, 5); // the appearance widens the rect by the line width
        assertEquals(250, r.urx, 5);
        // Saving turns the strokes into an annotation and removes the ink panel.
        assertTrue(find(reader, SPInkView.class).isEmpty());
    }

    /** The reader's shape panel, opened with the rectangle chosen. */
    private View rectangleCanvas() {
        // idle lets the shape panel lay out before its buttons are searched, and its first child
        // is the drawing surface.
        assertTrue(reader.openGraphicAnnotation());
        idle();
        SPGraphicAnnotViews shapes = find(reader, SPGraphicAnnotViews.class).get(0);
        find(shapes, ImageButton.class).get(1).performClick(); // rectangle
        return shapes.getChildAt(0);
    }

    /** A rectangle from (100, 300) to (200, 250) drawn on the reader's shape panel. */
    private void drawRectangle() {
        View canvas = rectangleCanvas();
        PointF a = onPage(100, 300);
        PointF b = onPage(200, 250);
        // The drag runs from (100, 300) down to (200, 250), so the end point has the lower y.
        touch(canvas, MotionEvent.ACTION_DOWN, a.x, a.y);
        touch(canvas, MotionEvent.ACTION_MOVE, b.x, b.y);
        touch(canvas, MotionEvent.ACTION_UP, b.x, b.y);
    }

    @Test
    public void shapePanelSavesTheDrawnRectangle() {
        drawRectangle();
        assertTrue(find(reader, SPGraphicAnnotViews.class).isEmpty()); // confirmed and closed
        SPAnnotation square = annots(0).get(0);
        assertEquals(SPAnnotSubtype.SP_ANNOT_SQUARE.ordinal(), square.getType());
        SPRect r = square.getRect();
        // The saved rect comes out normalised, with llx < urx and lly < ury, whichever way the
        // drag ran.
        assertEquals(100, r.llx, 1);
        assertEquals(250, r.lly, 1);
        assertEquals(200, r.urx, 1);
        assertEquals(300, r.ury, 1);
    }

    @Test
    public void aRectangleDrawnUpwardsKeepsItsStartingCorner() {
        View canvas = rectangleCanvas();
        PointF a = onPage(100, 250);
        PointF b = onPage(150, 280);
        PointF c = onPage(200, 300);
        // The drag runs upwards, from y 250 to y 300.
        touch(canvas, MotionEvent.ACTION_DOWN, a.x, a.y);
        touch(canvas, MotionEvent.ACTION_MOVE, b.x, b.y);
        // Drawing mid-drag makes the canvas draw with a partial shape. The saved rect must still
        // keep the starting corner at lly 250.
        canvas.draw(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));
        touch(canvas, MotionEvent.ACTION_MOVE, c.x, c.y);
        touch(canvas, MotionEvent.ACTION_UP, c.x, c.y);

        SPRect r = annots(0).get(0).getRect();
        assertEquals(250, r.lly, 1);
        assertEquals(300, r.ury, 1);
    }

    @Test
    public void tapOnATextFieldOpensItsEditorWhichWritesTheValue() {
        // (150, 615) is inside the "name" field, which spans 72..300 × 600..630.
        PointF onName = onPage(150, 615);
        tap(onName.x, onName.y);
        SPFieldFromEditView editor = find(reader, SPFieldFromEditView.class).get(0);
        EditText text = find(editor, EditText.class).get(0);
        // The value is checked only after clearFocus, which is when the editor's text reaches the
        // field here.
        text.requestFocus();
        text.setText("Zhang San");
        text.clearFocus();
        assertEquals("Zhang San", field("name").getValue());
    }

    @Test
    public void tapOnAComboBoxOpensItsListWhichWritesTheChosenItem() {
        // onPage ignores scrolling, so after scrolling by 100 the field is tapped 100 px above its
        // unscrolled view point.
        view.scrollTo(0, 100); // the field stands 100 px higher on the screen
        PointF onCity = onPage(150, 555);
        tap(onCity.x, onCity.y - 100);
        SPFieldListBoxView box = find(reader, SPFieldListBoxView.class).get(0);
        // A DOWN on the field itself leaves the list open, which the count of 1 confirms.
        touch(reader, MotionEvent.ACTION_DOWN, onCity.x, onCity.y - 100); // on the field: the list stays
        assertEquals(1, find(reader, SPFieldListBoxView.class).size());
        ListView list = find(box, ListView.class).get(0);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the second option, "Shanghai", after "Beijing".
        list.performItemClick(null, 1, 1);
        assertEquals("Shanghai", field("city").getValue());
    }

    @Test
    public void aComboBoxWithoutChoicesOpensAnEmptyList() {
        // The combo box has no options and spans 72..300 × 300..330, so (150, 315) is its middle.
        reader.addField(SPFields.FieldType.COMBOX, 0, new float[]{72, 300, 300, 330}, "empty");
        PointF at = onPage(150, 315);
        tap(at.x, at.y);
        SPFieldListBoxView box = find(reader, SPFieldListBoxView.class).get(0);
        assertEquals(0, find(box, ListView.class).get(0).getAdapter().getCount());
    }

    @Test
    public void unsignedSignatureRectsAreNotRepeatedByLaterCalls() {
        // The two calls to getFieldsRects must not add duplicates. Page index 0 still lists
        // exactly one unsigned signature rect, the "sign" field.
        doc.getFields().getFieldsRects();
        doc.getFields().getFieldsRects();
        assertEquals(1, doc.getFields().getUnsignedFieldsRects(false).get(0).size());
    }

    @Test
    public void searchBarFindsTextAndEnablesStepping() {
        // After idle the bar has been measured, and it spans the full width of the reader.
        SPSearchTextView bar = reader.showSearchTextView();
        idle();
        assertEquals(reader.getWidth(), bar.getMeasuredWidth());
        // Submitting the query searches at once. "Fingerprint" occurs once on page 1, giving one
        // rect for page index 0 and enabling the second ImageButton.
        find(bar, SearchView.class).get(0).setQuery("Fingerprint", true);
        assertTrue(find(bar, ImageButton.class).get(1).isEnabled());
        assertEquals(1, view.mSearchTextRect.get(0).size());
    }

    @Test
    public void bookmarkTreeExpandsAndGoesToTheChosenPage() {
        // Only the Chapter row is listed at first. Its ImageView expands it and adds the Section
        // row.
        assertTrue(reader.showBookMarkView());
        idle();
        ListView list = find(reader, ListView.class).get(0);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        find(row, android.widget.ImageView.class).get(0).performClick(); // expand "Chapter"
        assertEquals(2, list.getAdapter().getCount());

        // Row 1 is Section, which moves the view to page index 1 and closes the bookmark panel.
        list.performItemClick(null, 1, 1); // "Section" → page 2
        idle();
        assertEquals(1, view.getCurrentPage());
        assertTrue(find(reader, ListView.class).isEmpty());
    }

    @Test
    public void soundNoteIsRecordedOnATapAndPlayedBackByTappingIt() throws Exception {
        // i * 7 truncated to a byte gives non-constant data, so an empty or shifted recording
        // cannot match.
        final byte[] pcm = new byte[4096];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i * 7);
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int offset;

            @Override
            public int readInByteArray(byte[] buffer, int start, int size, boolean blocking) {
                // Each read hands out at most what is left of pcm. After 4096 bytes it returns 0,
                // so the recording holds the array exactly once.
                int n = Math.min(size, pcm.length - offset);
                System.arraycopy(pcm, offset, buffer, start, n);
                offset += n;
                return n;
            }
        });
        reader.openSoundAnnotation();
        PointF at = onPage(300, 300);
        // The tap at (300, 300) starts recording. The 200 ms sleep lets the recording thread read
        // before 保存 stops it.
        tap(at.x, at.y);
        Thread.sleep(200);
        button(reader, "保存").performClick();
        // The note appears only after work posted to the main thread runs, so this polls up to 50
        // times at 20 ms each.
        for (int i = 0; i < 50 && annots(0).isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        SPAnnotation note = annots(0).get(0);
        assertEquals(SPAnnotSubtype.SP_ANNOT_SOUND.ordinal(), note.getType());
        assertArrayEquals(pcm, note.getAnnotSound());

        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Every buffer the app writes to an AudioTrack is collected. Tapping the saved note must
        // replay exactly the recorded bytes.
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(android.media.AudioTrack track, byte[] data, android.media.AudioFormat format) {
                played.write(data, 0, data.length);
            }
        });
        PointF onNote = onPage(305, 305);
        tap(onNote.x, onNote.y);
        assertArrayEquals(pcm, played.toByteArray());
    }

    // ---- check boxes and the view's setters

    private void reopen(File f) {
        // The current document is closed before a new activity opens f, and all four fields are
        // reassigned as in openInApp.
        reader.closeDocument();
        activity = Robolectric.buildActivity(PDFNewActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).setup().get();
        reader = (IAppPDFView) ((ViewGroup) activity.findViewById(com.zx.datafingerprint.R.id.book_frame)).getChildAt(0);
        idle();
        view = reader.pdfView;
        doc = reader.getDocument();
    }

    @Test
    public void tapOnACheckBoxTogglesIt() throws IOException {
        // The fixture is copied with an extra check box "agree", a 20 × 20 box at (400, 600) whose
        // appearance state starts at Off.
        File f = writePdf();
        File withBox = new File(tmp.getRoot(), "box.pdf");
        try (PDDocument pd = Loader.loadPDF(f)) {
            PDAcroForm form = pd.getDocumentCatalog().getAcroForm();
            PDCheckBox box = new PDCheckBox(form);
            box.setPartialName("agree");
            PDAnnotationWidget w = box.getWidgets().get(0);
            w.setRectangle(new PDRectangle(400, 600, 20, 20));
            w.setPage(pd.getPage(0));
            // The normal appearance /N holds two states, Yes and Off. The appearance streams are
            // empty because only the selected state is checked.
            COSDictionary states = new COSDictionary();
            states.setItem(COSName.getPDFName("Yes"), new PDAppearanceStream(pd));
            states.setItem(COSName.Off, new PDAppearanceStream(pd));
            w.setAppearance(new PDAppearanceDictionary());
            w.getAppearance().getCOSObject().setItem(COSName.N, states);
            w.setAppearanceState("Off");
            pd.getPage(0).getAnnotations().add(w);
            form.getFields().add(box);
            pd.save(withBox);
        }
        reopen(withBox);
        // (410, 610) is the centre of the check box.
        PointF at = onPage(410, 610);
        tap(at.x, at.y);
        try (PDDocument pd = saved()) {
            assertTrue(((PDCheckBox) pd.getDocumentCatalog().getAcroForm().getField("agree")).isChecked());
        }
        // A second tap, a second later, unchecks the box again, which is checked in a fresh save.
        tap(at.x, at.y);
        try (PDDocument pd = saved()) {
            assertFalse(((PDCheckBox) pd.getDocumentCatalog().getAcroForm().getField("agree")).isChecked());
        }
    }

    @Test
    public void checkBoxAddedByAddFieldIsCheckedByATapOrItsValue() throws IOException {
        // The check box added here spans 60..80 × 380..400, so (70, 390) is its centre.
        reader.addField(SPFields.FieldType.CHECK_BTN, 0, new float[]{60, 380, 80, 400}, "agree2");
        PointF at = onPage(70, 390);
        tap(at.x, at.y);
        assertEquals("Yes", reader.getFieldContent("agree2"));
        try (PDDocument pd = saved()) {
            PDAnnotationWidget w = pd.getDocumentCatalog().getAcroForm().getField("agree2").getWidgets().get(0);
            assertEquals("Yes", w.getAppearanceState().getName());
            // The PDFBox rendering at 1 px per point has its origin at the top, so user y 390 is
            // row h − 390. Masking with 0xFFFFFF drops alpha so that black compares as 0.
            BufferedImage page = new org.apache.pdfbox.rendering.PDFRenderer(pd).renderImage(0);
            int h = page.getHeight();
            assertEquals(0, page.getRGB(72, h - 390) & 0xFFFFFF); // the tick through (72, 390)
        }
        tap(at.x, at.y);
        // A second tap turns the value to Off, and setFieldContent can set Yes back without a tap.
        assertEquals("Off", reader.getFieldContent("agree2"));
        reader.setFieldContent("agree2", "Yes");
        assertEquals("Yes", reader.getFieldContent("agree2"));
    }

    /** Pixels of the long-press frame's colour in the reader as drawn now. */
    private int framePixels() {
        // The reader is drawn into a bitmap, and only pixels exactly equal to Color.BLUE are
        // counted.
        Bitmap b = Bitmap.createBitmap(reader.getWidth(), reader.getHeight(), Bitmap.Config.ARGB_8888);
        reader.draw(new Canvas(b));
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                n += b.getPixel(x, y) == Color.BLUE ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void settersHideTheToastAndFrameAndLetAnAnnotationBeDragged() throws IOException {
        reader.insertTextAnnotation(0, 300, 300, "first", "admin", null, "id-1");
        PointF onNote = onPage(310, 309);
        // With hideAnnotToast(true) a tap on the note shows no toast, so the count stays the same.
        reader.hideAnnotToast(true);
        int toasts = ShadowToast.shownToastCount();
        tap(onNote.x, onNote.y);
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Closing the editor with 保存 before the next tap keeps only one panel open at a time.
        button(find(reader, SPAnnotationsView.class).get(0), "保存").performClick();
        reader.hideAnnotToast(false);
        tap(onNote.x, onNote.y);
        // With toasts allowed again, the tap shows the note's content, "first".
        assertEquals("first", ShadowToast.getTextOfLatestToast());
        button(find(reader, SPAnnotationsView.class).get(0), "保存").performClick();

        reader.hideLongPressRect(true);
        longPress(onNote.x, onNote.y);
        // With hideLongPressRect(true) no blue frame is drawn. Turning it off again draws the
        // frame without another long press.
        assertEquals(0, framePixels());
        reader.hideLongPressRect(false);
        assertTrue(framePixels() > 0);

        reader.setCanMoveAnnot(true);
        // The drag runs from (310, 309) to (410, 209), a move of +100 and −100 in user space. It
        // shifts the note's lower-left corner from (300, 300) to (400, 200).
        PointF to = onPage(410, 209);
        settle();
        touch(reader, MotionEvent.ACTION_DOWN, onNote.x, onNote.y);
        // The DOWN is held for a second of looper time so the press counts as a long one before
        // the MOVE starts the drag.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(reader, MotionEvent.ACTION_MOVE, to.x, to.y);
        touch(reader, MotionEvent.ACTION_UP, to.x, to.y);
        try (PDDocument pd = saved()) {
            PDRectangle r = annots(pd, 0).get(0).getRectangle();
            assertEquals(400, r.getLowerLeftX(), 1);
            assertEquals(200, r.getLowerLeftY(), 1);
        }
    }

    // ---- the engine stand-in serves what these jobs reach

    /** Pixels of the saved page 1, rendered at 1 px/pt, darker than mid-grey inside the user-space box. */
    private static int dark(PDDocument pd, float llx, float lly, float urx, float ury) throws IOException {
        // renderImage(0) renders at 1 px per point, giving a 612 × 792 image for page 1. User y is
        // flipped with 792 − y. For example, the box 300, 300, 320, 318 covers columns 300..319
        // and rows 474..491, which is 360 pixels.
        BufferedImage img = new org.apache.pdfbox.rendering.PDFRenderer(pd).renderImage(0);
        int n = 0;
        for (int x = (int) llx; x < urx; x++) {
            for (int y = (int) (792 - ury); y < 792 - lly; y++) {
                // Only the blue channel is tested, so a pixel counts when its blue value is below
                // 128.
                n += (img.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void soundNoteIsDrawnInItsRect() throws IOException {
        reader.insertSoundAnnotation(null, 0, 300, 300, "admin", new byte[]{1, 2}, 8000, 1, 16, null, "u-s");
        try (PDDocument pd = saved()) {
            // The sound note's icon must fill more than 40 of the 360 pixels in its 20 × 18 box at
            // (300, 300).
            assertTrue(dark(pd, 300, 300, 320, 318) > 40);
        }
    }

    @Test
    public void pictureStampOverTextKeepsTheTextVisible() throws IOException {
        File white = tmp.newFile("white.png");
        BufferedImage img = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
        // A BufferedImage's Graphics draws in white by default, so the picture is entirely white.
        img.getGraphics().fillRect(0, 0, 8, 4); // the default colour is white
        ImageIO.write(img, "png", white);
        // The stamp's box, 60..310 × 690..730, lies over the text drawn at baseline 700 in 24 pt.
        reader.insertHandWriteAnnotation(0, 60, 690, 250, 40, white.getPath(), "admin", null, 0, "id-i", "u-i", null);
        try (PDDocument pd = saved()) {
            assertTrue(dark(pd, 60, 690, 310, 730) > 100); // "Hello Fingerprint" shows through (Multiply)
        }
    }

    @Test
    public void longFreeTextWrapsAtThePageEdge() throws IOException {
        Annotation free = note("one two three four five six seven eight", "u-f");
        free.setAnnotFontSize(18);
        PointF at = onPage(400, 300);
        reader.doSaveFreeTextAnnot(free, at.x, at.y);
        try (PDDocument pd = saved()) {
            PDAnnotation note = annots(pd, 0).get(0);
            PDRectangle r = note.getRectangle();
            // Placed at x 400 with 18 pt type, the text must wrap. Its rect stays within the 612
            // pt page width and grows taller than two lines, which is 36.
            assertTrue(r.toString(), r.getUpperRightX() <= 612 && r.getHeight() > 2 * 18);
            String ap = appearance(note);
            // The first and last words both appear in the appearance, so no words are lost in
            // wrapping.
            assertTrue(ap, ap.contains("(one") && ap.contains("eight) Tj"));
        }
    }

    @Test
    public void textNoteKeepsItsRectThroughJson() throws IOException {
        // The rect is read after one save and compared after an export, delete and import, so any
        // change in position or size through JSON shows.
        reader.insertTextAnnotation(0, 100, 598, "t", "admin", null, "id-t");
        PDRectangle before;
        try (PDDocument pd = saved()) {
            before = annots(pd, 0).get(0).getRectangle();
        }
        String json = reader.exportAnnot(2);
        reader.deleteAllAnnotations(2);
        reader.importAnnot(json);
        try (PDDocument pd = saved()) {
            assertEquals(before.toString(), annots(pd, 0).get(0).getRectangle().toString());
        }
    }

    /** Opens the bookmark panel, taps its row as touch events at the row's place, then draws a frame (Robolectric draws none). */
    private void pickBookmark(int row) {
        assertTrue(reader.showBookMarkView());
        idle();
        // The row's window position minus the reader's window position gives the touch point in
        // the reader's coordinates. It is 20 px in from the left edge and halfway down the row.
        View item = find(reader, ListView.class).get(0).getChildAt(row);
        int[] at = new int[2];
        int[] base = new int[2];
        item.getLocationInWindow(at);
        reader.getLocationInWindow(base);
        touch(reader, MotionEvent.ACTION_DOWN, at[0] - base[0] + 20, at[1] - base[1] + item.getHeight() / 2f);
        touch(reader, MotionEvent.ACTION_UP, at[0] - base[0] + 20, at[1] - base[1] + item.getHeight() / 2f);
        // A second of looper time lets delayed tasks from the touch, such as the page move and
        // closing the panel, run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        reader.draw(new Canvas(Bitmap.createBitmap(reader.getWidth(), reader.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void bookmarkPickShowsItsPlaceAndAFitEntryItsPage() throws IOException {
        File f = new File(tmp.getRoot(), "xyz.pdf");
        try (PDDocument pd = Loader.loadPDF(writePdf())) {
            PDPageXYZDestination xyz = new PDPageXYZDestination();
            pd.addPage(new PDPage(PDRectangle.LETTER)); // page 2 is not the last, so the view can scroll to its middle
            xyz.setPage(pd.getPage(1));
            // Top 500 is in user space on page index 1. The expected scroll comes from converting
            // (0, 500) on that page.
            xyz.setTop(500);
            PDOutlineItem item = new PDOutlineItem();
            item.setTitle("Section 1.1");
            item.setDestination(xyz);
            pd.getDocumentCatalog().getDocumentOutline().addLast(item);
            pd.save(f);
        }
        reopen(f);
        // coordinateUserToView fills place with the view position of that top, and after the pick
        // it must match getScrollY within 2.
        float[] place = {0, 500};
        view.coordinateUserToView(1, place);

        pickBookmark(1); // "Section 1.1": page 2, top 500
        assertEquals(place[1], view.getScrollY(), 2);
        assertTrue(find(reader, ListView.class).isEmpty());

        // Row 0 is Chapter, whose destination is the whole page 1. It goes back to page index 0
        // and scroll 0.
        pickBookmark(0); // "Chapter": page 1 (Fit)
        assertEquals(0, view.getCurrentPage());
        assertEquals(0, view.getScrollY());
    }

    @Test
    public void pageListJumpsToTheTouchedThumbnailAndCloses() {
        for (int i = 0; i < 4; i++) {
            // The fixture's two pages plus four blank pages make six, more thumbnails than the
            // strip shows at once.
            reader.addBlankPage(0); // six pages: thumbnails beyond the strip's width are recycled
        }
        idle();
        ArrayList<PDFPagesInfo> pages = new ArrayList<PDFPagesInfo>();
        // pagesToBitmaps gives one bitmap per page, and each is paired with its page index for the
        // pop-up.
        List<Bitmap> bitmaps = reader.pagesToBitmaps();
        for (int i = 0; i < bitmaps.size(); i++) {
            pages.add(new PDFPagesInfo(bitmaps.get(i), i));
        }
        final PagesPop pop = new PagesPop(activity, reader, pages, 0, reader.getWidth());
        // The listener jumps to the clicked position and dismisses the pop-up, which are the two
        // effects checked at the end.
        pop.setOnPagePopItemClickListener(new PagesPop.OnPagePopItemClickListener() {
            @Override
            public void onPopItemClicked(int position, int pagesViewWidth) {
                reader.jumpToPage(position);
                pop.dismiss();
            }
        });
        pop.showPopWindow();
        idle();
        ViewGroup list = pop.getPopWindow().getContentView().findViewById(com.almetix.dingzheng.R.id.recycler_view);
        // Child 1 of the recycler is the second thumbnail, page index 1. The touch goes through
        // the root view at 10 px inside the image, in window coordinates.
        View thumb = list.getChildAt(1).findViewById(com.almetix.dingzheng.R.id.pages_image);
        int[] at = new int[2];
        thumb.getLocationInWindow(at);
        touch(thumb.getRootView(), MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10);
        touch(thumb.getRootView(), MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10);
        idle();
        assertEquals(1, view.getCurrentPage());
        // The click must have both moved the view to page index 1 and closed the pop-up.
        assertFalse(pop.isShowing());
    }
}
