package com.almetix.iapppdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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

import com.almetix.iapppdf.annotation.SPAnnotationsView;
import com.almetix.iapppdf.annotation.SPInkView;
import com.almetix.iapppdf.combobox.SPFieldListBoxView;
import com.almetix.iapppdf.edittext.SPFieldFromEditView;
import com.almetix.iapppdf.util.AnnotationCovertUtil;
import com.almetix.iapppdf.util.JsonAnnotUtil;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Annotations, form fields and the SDK's panels on PDFs made here: the panels as SPReaderViews
 * opens them on its document view, and IAppPDFView without a copyright key (read-only).
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private SPDocument doc;
    private SPReaderViews reader;
    private SPView view;

    /**
     * Two Letter pages: "Hello Fingerprint" on page 1; fields "name" (text), "city" (combo box:
     * Beijing, Shanghai) and "sign" (unsigned signature) on page 1; outline "Chapter" → page 1 with
     * child "Section" → page 2.
     */
    private File writePdf() throws IOException {
        File f = tmp.newFile("form.pdf");
        try (PDDocument pd = new PDDocument()) {
            PDPage[] pages = {new PDPage(PDRectangle.LETTER), new PDPage(PDRectangle.LETTER)};
            for (PDPage page : pages) {
                pd.addPage(page);
            }
            try (PDPageContentStream cs = new PDPageContentStream(pd, pages[0])) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                cs.newLineAtOffset(72, 700);
                cs.showText("Hello Fingerprint");
                cs.endText();
            }
            PDAcroForm form = new PDAcroForm(pd);
            pd.getDocumentCatalog().setAcroForm(form);
            PDResources res = new PDResources();
            res.put(org.apache.pdfbox.cos.COSName.getPDFName("Helv"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
            form.setDefaultResources(res);
            form.setDefaultAppearance("/Helv 12 Tf 0 g");
            PDTextField name = new PDTextField(form);
            name.setPartialName("name");
            PDComboBox city = new PDComboBox(form);
            city.setPartialName("city");
            city.setOptions(Arrays.asList("Beijing", "Shanghai"));
            PDSignatureField sign = new PDSignatureField(form);
            sign.setPartialName("sign");
            PDTerminalField[] fields = {name, city, sign};
            float[][] rects = {{72, 600, 300, 630}, {72, 540, 300, 570}, {72, 400, 300, 480}};
            for (int i = 0; i < fields.length; i++) {
                PDAnnotationWidget w = fields[i].getWidgets().get(0);
                w.setRectangle(new PDRectangle(rects[i][0], rects[i][1], rects[i][2] - rects[i][0], rects[i][3] - rects[i][1]));
                w.setPage(pages[0]);
                w.setPrinted(true);
                pages[0].getAnnotations().add(w);
                form.getFields().add(fields[i]);
            }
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
    public void openInReader() throws IOException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        doc = new SPDocument();
        assertEquals(0, doc.open(writePdf().getPath()));
        reader = new SPReaderViews(activity, doc);
        activity.setContentView(reader, new ViewGroup.LayoutParams(612, 792));
        reader.showDocument();
        idle();
        view = (SPView) ((ViewGroup) reader.getChildAt(0)).getChildAt(0);
    }

    @After
    public void closeDoc() {
        doc.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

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
        throw new AssertionError("no button " + text);
    }

    private List<SPAnnotation> annots(int pageIndex) {
        List<SPAnnotation> list = new ArrayList<SPAnnotation>();
        SPPage page = doc.getPages().getPage(pageIndex);
        for (SPAnnotation a = page.loadAnnotation(); a != null; a = a.getNext()) {
            if (a.getType() != SPAnnotSubtype.SP_ANNOT_WIDGET.ordinal()) {
                list.add(a);
            }
        }
        return list;
    }

    private SPField field(String name) {
        for (SPField f = doc.getFields().getRootField(); f != null; f = f.getNext()) {
            if (name.equals(f.getName())) {
                return f;
            }
        }
        return null;
    }

    /** The view point of the user-space point (x, y) on page 1. */
    private PointF onPage(float x, float y) {
        float[] p = {x, y};
        view.coordinateUserToView(0, p);
        return new PointF(p[0], p[1]);
    }

    private void touch(View target, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        target.dispatchTouchEvent(e);
        e.recycle();
    }

    private void tap(float x, float y) {
        touch(reader, MotionEvent.ACTION_DOWN, x, y);
        touch(reader, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    private void longPress(float x, float y) {
        touch(reader, MotionEvent.ACTION_DOWN, x, y);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(reader, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    private SPAnnotationsView commentPanel(SPAnnotationsView.CommentsType type, PointF at) {
        SPAnnotationsView panel = new SPAnnotationsView(activity, view, type, 0, at);
        ((ViewGroup) reader.getChildAt(0)).addView(panel);
        return panel;
    }

    // ---- the comment panel (text and free-text notes)

    @Test
    public void commentPanelAddsTextNoteAtTheTappedPoint() {
        PointF at = onPage(200, 300);
        SPAnnotationsView panel = commentPanel(SPAnnotationsView.CommentsType.Text, at);
        find(panel, EditText.class).get(0).setText("check page");
        button(panel, "保存").performClick();

        List<SPAnnotation> notes = annots(0);
        assertEquals(1, notes.size());
        SPAnnotation note = notes.get(0);
        assertEquals(SPAnnotSubtype.SP_ANNOT_TEXT.ordinal(), note.getType());
        assertEquals("check page", note.getContents());
        SPRect r = note.getRect();
        assertEquals(200, (r.llx + r.urx) / 2, 1);
        assertEquals(300, (r.lly + r.ury) / 2, 1);
    }

    @Test
    public void freeTextPanelTakesColourAndSizeFromItsDialogs() {
        SPAnnotationsView panel = commentPanel(SPAnnotationsView.CommentsType.FreeText, onPage(100, 200));
        button(panel, "颜色").performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        List<View> swatches = new ArrayList<View>();
        GridLayout grid = find(picker.getWindow().getDecorView(), GridLayout.class).get(0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            swatches.add(grid.getChildAt(i));
        }
        swatches.get(4).performClick(); // red
        assertFalse(picker.isShowing());

        button(panel, "大小").performClick();
        AlertDialog sizeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(sizeDialog.getWindow().getDecorView(), SeekBar.class).get(0).setProgress(12);
        sizeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        find(panel, EditText.class).get(0).setText("free text");
        button(panel, "保存").performClick();
        SPAnnotation note = annots(0).get(0);
        assertEquals(SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal(), note.getType());
        assertEquals("free text", note.getContents());
        assertEquals(0xffff0000, note.getFontColor());
        assertEquals(18f, note.getFontSize(), 0.01f);
    }

    @Test
    public void commentPanelEditsAndDeletesAnExistingNote() {
        SPAnnotationsView panel = commentPanel(SPAnnotationsView.CommentsType.Text, onPage(200, 300));
        find(panel, EditText.class).get(0).setText("first");
        button(panel, "保存").performClick();
        SPAnnotation note = annots(0).get(0);

        SPAnnotationsView editor = commentPanel(SPAnnotationsView.CommentsType.Text, null);
        editor.setEditAnnotation(note);
        editor.setEditState(true);
        assertEquals("first", find(editor, EditText.class).get(0).getText().toString());
        find(editor, EditText.class).get(0).setText("second");
        button(editor, "保存").performClick();
        assertEquals("second", annots(0).get(0).getContents());

        SPAnnotationsView deleter = commentPanel(SPAnnotationsView.CommentsType.Text, null);
        deleter.setEditAnnotation(annots(0).get(0));
        button(deleter, "删除").performClick();
        assertTrue(annots(0).isEmpty());
    }

    // ---- ink and shapes

    @Test
    public void inkPanelSavesTheStrokesAsAnInkAnnotation() {
        SPInkView ink = new SPInkView(activity, view);
        PointF a = onPage(100, 500);
        PointF b = onPage(250, 450);
        touch(ink, MotionEvent.ACTION_DOWN, a.x, a.y);
        touch(ink, MotionEvent.ACTION_MOVE, (a.x + b.x) / 2, a.y);
        touch(ink, MotionEvent.ACTION_MOVE, b.x, b.y);
        touch(ink, MotionEvent.ACTION_UP, b.x, b.y);
        assertTrue(ink.saveInk());

        SPAnnotation annot = annots(0).get(0);
        assertEquals(SPAnnotSubtype.SP_ANNOT_INK.ordinal(), annot.getType());
        SPRect r = annot.getRect();
        assertEquals(100, r.llx, 5); // the appearance widens the rect by the line width
        assertEquals(250, r.urx, 5);
    }

    @Test
    public void shapePanelSavesTheDrawnRectangle() {
        SPGraphicAnnotViews shapes = new SPGraphicAnnotViews(activity, view);
        ((ViewGroup) reader.getChildAt(0)).addView(shapes);
        idle();
        final boolean[] confirmed = {false};
        shapes.setOnClickListener(new SPGraphicAnnotViews.OnClickConfirmListener() {
            @Override
            public void onClickConofirm() {
                confirmed[0] = true;
            }
        });
        find(shapes, ImageButton.class).get(1).performClick(); // rectangle
        View canvas = shapes.getChildAt(0);
        PointF a = onPage(100, 300);
        PointF b = onPage(200, 250);
        touch(canvas, MotionEvent.ACTION_DOWN, a.x, a.y);
        touch(canvas, MotionEvent.ACTION_MOVE, b.x, b.y);
        touch(canvas, MotionEvent.ACTION_UP, b.x, b.y);

        assertTrue(confirmed[0]);
        SPAnnotation square = annots(0).get(0);
        assertEquals(SPAnnotSubtype.SP_ANNOT_SQUARE.ordinal(), square.getType());
        SPRect r = square.getRect();
        assertEquals(100, r.llx, 1);
        assertEquals(250, r.lly, 1);
        assertEquals(200, r.urx, 1);
        assertEquals(300, r.ury, 1);
    }

    // ---- form field editors

    @Test
    public void textFieldEditorWritesTheValueWhenItLosesFocus() {
        SPFieldFromEditView editor = new SPFieldFromEditView(activity, view, doc, field("name"));
        ((ViewGroup) reader.getChildAt(0)).addView(editor);
        EditText text = find(editor, EditText.class).get(0);
        text.requestFocus();
        text.setText("Zhang San");
        text.clearFocus();
        assertEquals("Zhang San", field("name").getValue());
    }

    @Test
    public void comboBoxListWritesTheChosenItem() {
        SPFieldListBoxView box = new SPFieldListBoxView(activity, view, doc, field("city"));
        ListView list = find(box, ListView.class).get(0);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        assertEquals("Shanghai", field("city").getValue());
    }

    @Test
    public void unsignedSignatureRectsAreNotRepeatedByLaterCalls() {
        doc.getFields().getFieldsRects();
        doc.getFields().getFieldsRects();
        assertEquals(1, doc.getFields().getUnsignedFieldsRects(false).get(0).size());
    }

    // ---- panels the reader opens, and its touch joins

    @Test
    public void searchBarFindsTextAndEnablesStepping() {
        SPSearchTextView bar = reader.showSearchTextView();
        idle();
        assertEquals(reader.getWidth(), bar.getMeasuredWidth());
        find(bar, SearchView.class).get(0).setQuery("Fingerprint", true);
        assertTrue(find(bar, ImageButton.class).get(1).isEnabled());
        assertEquals(1, view.mSearchTextRect.get(0).size());
    }

    @Test
    public void bookmarkTreeExpandsAndGoesToTheChosenPage() {
        assertTrue(reader.showBookMarkView());
        idle();
        ListView list = find(reader, ListView.class).get(0);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        find(row, android.widget.ImageView.class).get(0).performClick(); // expand "Chapter"
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(null, 1, 1); // "Section" → page 2
        idle();
        assertEquals(1, view.getCurrentPage());
        assertTrue(find(reader, ListView.class).isEmpty());
    }

    @Test
    public void soundIsRecordedAndPlayedBackByTappingItsNote() throws Exception {
        final byte[] pcm = new byte[4096];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i * 7);
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int offset;

            @Override
            public int readInByteArray(byte[] buffer, int start, int size, boolean blocking) {
                int n = Math.min(size, pcm.length - offset);
                System.arraycopy(pcm, offset, buffer, start, n);
                offset += n;
                return n;
            }
        });
        final List<Integer> messages = new ArrayList<Integer>();
        RecordSound recorder = new RecordSound(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        });
        recorder.startRecord(null);
        Thread.sleep(200);
        recorder.stopRecord();
        for (int i = 0; i < 50 && messages.isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(Arrays.asList(8), messages);
        assertArrayEquals(pcm, recorder.getRawData());

        SPAnnotation note = doc.getPages().getPage(0).addAnnotation(SPAnnotSubtype.SP_ANNOT_SOUND);
        note.setRect(new float[]{300, 300, 320, 318});
        note.setAnnotSound(recorder.getRawData(), RecordSound.sampleRateInHz, RecordSound.channels, RecordSound.bitSample);

        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(android.media.AudioTrack track, byte[] data, android.media.AudioFormat format) {
                played.write(data, 0, data.length);
            }
        });
        PointF at = onPage(310, 309);
        tap(at.x, at.y);
        assertArrayEquals(pcm, played.toByteArray());
    }

    @Test
    public void readOnlyReaderOpensNoEditorsOrMenus() {
        PointF onName = onPage(150, 615);
        tap(onName.x, onName.y);
        assertTrue(find(reader, SPFieldFromEditView.class).isEmpty());

        SPAnnotation note = doc.getPages().getPage(0).addAnnotation(SPAnnotSubtype.SP_ANNOT_TEXT);
        note.setRect(new float[]{300, 300, 320, 318});
        PointF onNote = onPage(310, 309);
        longPress(onNote.x, onNote.y);
        assertNull(shadowOf(activity.getApplication()).getLatestPopupWindow());
        assertFalse(reader.openInkAnnotation());
        assertFalse(reader.openGraphicAnnotation());
        assertEquals(1, annots(0).size());
    }

    @Test
    public void annotationMenuListsTheActionsOfItsType() {
        assertEquals(Arrays.asList("删除"), items(new SPAnnotsAdapter(activity, SPAnnotSubtype.SP_ANNOT_TEXT.ordinal())));
        assertEquals(Arrays.asList("线宽", "颜色", "备注", "删除"),
                items(new SPAnnotsAdapter(activity, SPAnnotSubtype.SP_ANNOT_SQUARE.ordinal())));
        assertTrue(items(new SPAnnotsAdapter(activity, SPAnnotSubtype.SP_ANNOT_LINK.ordinal())).isEmpty());
    }

    private static List<String> items(SPAnnotsAdapter adapter) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    // ---- JSON export and import of annotations

    @Test
    public void annotationsRoundTripThroughJson() {
        SPAnnotation note = doc.getPages().getPage(1).addAnnotation(SPAnnotSubtype.SP_ANNOT_TEXT);
        note.setRect(new float[]{100, 100, 120, 118});
        note.setContents("on page 2");
        note.setTitle("admin");
        note.setUniqueName("u-1");
        ArrayList<Annotation> list = new ArrayList<Annotation>();
        list.add(AnnotationCovertUtil.spAnnot2Annotaion(note));

        String json = new JsonAnnotUtil().annotationToJson(list);
        Annotation back = new JsonAnnotUtil().getAnnotsFromJson(json).get(0);
        assertEquals("Text", back.getStyleName());
        assertEquals("on page 2", back.getAnnoContent());
        assertEquals("u-1", back.getUniqueName());
        assertEquals("2", back.getPageNo()); // JSON page numbers count from 1
        assertEquals(100f, Float.parseFloat(back.getX()), 0.01f);
    }
}
