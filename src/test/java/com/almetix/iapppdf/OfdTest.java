package com.almetix.iapppdf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.almetix.ireader.core.KgOfdDocument;
import com.almetix.ireader.core.KgOfdSignature;
import com.sydanor.pdf.viewer.SPView;
import com.zx.datafingerprint.PDFNewActivity;
import com.zx.datafingerprint.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * OFD documents through IAppPDFView: the files are OFD packages (a zip of XML) written by the test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfdTest {

    /**
     * Appended to every root element so the ofd prefix resolves in each entry.
     */
    private static final String NS = " xmlns:ofd=\"http://www.ofdspec.org/2016\"";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Two pages: page 1 has text and a box, page 2 a line of text; custom tags point at both texts. */
    public static byte[] ofd(boolean withOutline) throws Exception {
        // Entries go into one in-memory zip; OFD.xml leads to Document.xml, which leads to pages,
        // resources, tags and signatures by path, so renaming an entry means changing every path
        // that names it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        put(zip, "OFD.xml", "<ofd:OFD" + NS + " Version=\"1.0\" DocType=\"OFD\"><ofd:DocBody>"
                + "<ofd:DocInfo><ofd:DocID>d1</ofd:DocID></ofd:DocInfo><ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot>"
                + "<ofd:Signatures>Doc_0/Signs/Signatures.xml</ofd:Signatures></ofd:DocBody></ofd:OFD>");
        // PhysicalBox 0 0 100 50 makes each page 100 × 50 units; page IDs 1 and 2 are what
        // gotoPage and the tag ObjectRefs refer to, and MaxUnitID 20 stays above every object ID
        // used, at most 8. With outlines, Chapter 1 (page 1) holds Part 1.1 (page 2), followed by
        // Chapter 2 (page 2), giving levels 0, 1, 0.
        put(zip, "Doc_0/Document.xml", "<ofd:Document" + NS + "><ofd:CommonData><ofd:MaxUnitID>20</ofd:MaxUnitID>"
                + "<ofd:PageArea><ofd:PhysicalBox>0 0 100 50</ofd:PhysicalBox></ofd:PageArea>"
                + "<ofd:PublicRes>PublicRes.xml</ofd:PublicRes></ofd:CommonData><ofd:Pages>"
                + "<ofd:Page ID=\"1\" BaseLoc=\"Pages/Page_0/Content.xml\"/><ofd:Page ID=\"2\" BaseLoc=\"Pages/Page_1/Content.xml\"/>"
                + "</ofd:Pages>" + (withOutline ? "<ofd:Outlines>"
                + "<ofd:OutlineElem Title=\"Chapter 1\">" + gotoPage(1) + "<ofd:OutlineElem Title=\"Part 1.1\">" + gotoPage(2)
                + "</ofd:OutlineElem></ofd:OutlineElem><ofd:OutlineElem Title=\"Chapter 2\">" + gotoPage(2)
                + "</ofd:OutlineElem></ofd:Outlines>" : "")
                + "<ofd:CustomTags>Tags/CustomTags.xml</ofd:CustomTags></ofd:Document>");
        put(zip, "Doc_0/PublicRes.xml", "<ofd:Res" + NS + " BaseLoc=\"Res\"><ofd:Fonts>"
                + "<ofd:Font ID=\"3\" FontName=\"Sans\"/></ofd:Fonts></ofd:Res>");
        // Page 1: text object 5 spans x 10 to 70 at y 10 to 20, and path object 6 draws a closed
        // box from x 10 to 90 and y 30 to 40, which pageToBitmap samples.
        put(zip, "Doc_0/Pages/Page_0/Content.xml", "<ofd:Page" + NS + "><ofd:Content><ofd:Layer ID=\"4\">"
                + "<ofd:TextObject ID=\"5\" Boundary=\"10 10 60 10\" Font=\"3\" Size=\"6\">"
                + "<ofd:TextCode X=\"0\" Y=\"6\">Total 42 EUR</ofd:TextCode></ofd:TextObject>"
                + "<ofd:PathObject ID=\"6\" Boundary=\"10 30 80 10\" LineWidth=\"1\">"
                + "<ofd:AbbreviatedData>M 0 0 L 80 0 L 80 10 L 0 10 C</ofd:AbbreviatedData></ofd:PathObject>"
                + "</ofd:Layer></ofd:Content></ofd:Page>");
        // Page 2 holds only text object 8, the word searched for after the download.
        put(zip, "Doc_0/Pages/Page_1/Content.xml", "<ofd:Page" + NS + "><ofd:Content><ofd:Layer ID=\"7\">"
                + "<ofd:TextObject ID=\"8\" Boundary=\"5 30 40 10\" Font=\"3\" Size=\"5\">"
                + "<ofd:TextCode X=\"0\" Y=\"5\">Paid</ofd:TextCode></ofd:TextObject></ofd:Layer></ofd:Content></ofd:Page>");
        put(zip, "Doc_0/Tags/CustomTags.xml", "<ofd:CustomTags" + NS + "><ofd:CustomTag TypeID=\"invoice\">"
                + "<ofd:FileLoc>Tag_0.xml</ofd:FileLoc></ofd:CustomTag></ofd:CustomTags>");
        // Amount refers to object 5 on page 1 and State to object 8 on page 2; the root element's
        // name shows up as the top tag entry.
        put(zip, "Doc_0/Tags/Tag_0.xml", "<Invoice" + NS + "><Amount><ofd:ObjectRef PageRef=\"1\">5</ofd:ObjectRef></Amount>"
                + "<State><ofd:ObjectRef PageRef=\"2\">8</ofd:ObjectRef></State></Invoice>");
        put(zip, "Doc_0/Signs/Signatures.xml", "<ofd:Signatures" + NS + "><ofd:MaxSignId>1</ofd:MaxSignId>"
                + "<ofd:Signature ID=\"1\" Type=\"Seal\" BaseLoc=\"Sign_0/Signature.xml\"/></ofd:Signatures>");
        // One seal signature; its method and Company attribute are read back by
        // signatureListReadsTheSeal.
        put(zip, "Doc_0/Signs/Sign_0/Signature.xml", "<ofd:Signature" + NS + "><ofd:SignedInfo>"
                + "<ofd:Provider ProviderName=\"seal\" Version=\"2.0\" Company=\"ACME\"/>"
                + "<ofd:SignatureMethod>1.2.156.10197.1.501</ofd:SignatureMethod>"
                + "<ofd:SignatureDateTime>20240101120000Z</ofd:SignatureDateTime></ofd:SignedInfo>"
                + "<ofd:SignedValue>SignedValue.dat</ofd:SignedValue></ofd:Signature>");
        // Closing the zip writes its central directory, without which the bytes would not form a
        // complete package.
        zip.close();
        return bytes.toByteArray();
    }

    private static String gotoPage(int pageId) {
        // A click action that jumps to the given page ID at its top-left corner.
        return "<ofd:Actions><ofd:Action Event=\"CLICK\"><ofd:Goto><ofd:Dest Type=\"XYZ\" PageID=\"" + pageId
                + "\" Left=\"0\" Top=\"0\"/></ofd:Goto></ofd:Action></ofd:Actions>";
    }

    private static void put(ZipOutputStream zip, String name, String xml) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        // Each entry gets a UTF-8 XML declaration and is closed before the next putNextEntry.
        zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes("UTF-8"));
        zip.closeEntry();
    }

    private File write(String name, byte[] data) throws Exception {
        // Writes the bytes into the temp folder under the given name; names are distinct except
        // seal.png, which each insertPicture call overwrites.
        File file = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    private static void idle() {
        // Runs queued main-looper work once; background work still running is not waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A viewer laid out in an activity, as a host app places it. */
    private static IAppPDFView viewer() {
        // Each call builds its own activity, so two viewers never share a host.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IAppPDFView view = new IAppPDFView(activity);
        view.setUserName("admin");
        activity.setContentView(view);
        return view;
    }

    /** A viewer that opened the file (the OFD opens set no copyright key, so the view stays read-only). */
    private IAppPDFView opened(File file) {
        IAppPDFView view = viewer();
        // openDocument must return 0; idle then runs the work it posted.
        assertEquals(0, view.openDocument(file.getPath()));
        idle();
        return view;
    }

    /** PDFNewActivity's view showing the file as the app opens it: its key, checked behind the licence dialog. */
    private IAppPDFView editable(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        // The activity's own IAppPDFView is the first child of book_frame.
        PDFNewActivity activity = Robolectric.buildActivity(PDFNewActivity.class, intent).setup().get();
        idle();
        return (IAppPDFView) ((FrameLayout) activity.findViewById(R.id.book_frame)).getChildAt(0);
    }

    /** A tap as touch events at the middle of the view, dispatched to its window. */
    public static void tap(View target) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // Window coordinates of the centre are used because the events go to the root view and are
        // routed by hit-testing, as a real tap would be.
        float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Both events share down time t, and the up follows 50 ms later.
        target.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        target.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static List<String> titles(List<OutlineLink> links) {
        List<String> titles = new ArrayList<>();
        for (OutlineLink link : links) {
            // The title@level strings let one list comparison check order and nesting together.
            titles.add(link.title + "@" + link.level);
        }
        return titles;
    }

    @Test
    public void pdfNewActivityOpensAnOfdAndDrawsItsPage() throws Exception {
        File file = write("invoice.ofd", ofd(true));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        PDFNewActivity activity = Robolectric.buildActivity(PDFNewActivity.class, intent).setup().get();
        idle();

        FrameLayout frame = activity.findViewById(R.id.book_frame);
        IAppPDFView view = (IAppPDFView) frame.getChildAt(0);
        assertEquals(2, view.getPageCount());
        assertEquals(SPView.DocType.OFD, view.pdfView.mDocType);
        // Polls for up to 10 seconds, redrawing the view each time, until some sampled pixel is
        // dark.
        long end = System.currentTimeMillis() + 10000;
        int dark = 0;
        while (dark == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
            Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(screen));
            // Every second pixel in each direction is sampled, a quarter of the view; a red
            // channel below 80 counts as dark.
            for (int y = 0; y < screen.getHeight(); y += 2) {
                for (int x = 0; x < screen.getWidth(); x += 2) {
                    dark += Color.red(screen.getPixel(x, y)) < 80 ? 1 : 0;
                }
            }
        }
        assertTrue("the page's text and box are drawn", dark > 0);
    }

    @Test
    public void openDocumentListsTheOutline() throws Exception {
        IAppPDFView view = opened(write("book.ofd", ofd(true)));

        // Levels 0, 1, 0 follow the outline's nesting.
        assertEquals(Arrays.asList("Chapter 1@0", "Part 1.1@1", "Chapter 2@0"), titles(view.getOutlineList()));
    }

    @Test
    public void documentWithoutOutlineHasNoOutlineList() throws Exception {
        IAppPDFView view = opened(write("flat.ofd", ofd(false)));

        // Without Outlines the list is null, not empty.
        assertNull(view.getOutlineList());
    }

    @Test
    public void brokenPackageIsNotOpened() throws Exception {
        byte[] whole = ofd(true);
        IAppPDFView view = viewer();

        // Cutting the zip in half drops its end, including the central directory, so the open must
        // fail with -1.
        assertEquals(-1, view.openDocument(write("broken.ofd", Arrays.copyOf(whole, whole.length / 2)).getPath()));
    }

    @Test
    public void customTagsAreListedAndGotoScrollsToTheTaggedText() throws Exception {
        IAppPDFView view = opened(write("tags.ofd", ofd(true)));

        ArrayList<OutlineLink> tags = view.getCustomtagList();
        assertEquals(Arrays.asList("Invoice@0", "Amount@1", "State@1"), titles(tags));
        // State, the third entry, refers to text on page 2; after the jump, the first rectangle
        // recorded for page index 1 must lie within that page's view bounds.
        view.gotoCustomtagItem(tags.get(2));
        RectF target = view.pdfView.mOfdCustomtagRect.get(1).get(0);
        assertTrue(view.pdfView.getPageViewBounds(1).contains(target));
    }

    @Test
    public void searchTextFindsTheWordOnItsPage() throws Exception {
        IAppPDFView view = opened(write("search.ofd", ofd(true)));

        // Lower-case total must match Total on page index 0, and page index 1 gives null rather
        // than an empty list.
        assertEquals(1, view.searchText("total", 0).size());
        assertNull(view.searchText("total", 1));
    }

    @Test
    public void streamedBytesOpenTheDocumentAndCanBeReadBack() throws Exception {
        byte[] whole = ofd(true);
        IAppPDFView view = viewer();
        // A streamed open takes a name, then appended chunks of 1000 bytes (the last one shorter),
        // then finish; the page count is read only after finish and idle.
        assertEquals(0, view.openOFDByByte("net.ofd"));
        for (int at = 0; at < whole.length; at += 1000) {
            view.openOFDAppendData(Arrays.copyOfRange(whole, at, Math.min(whole.length, at + 1000)));
        }
        view.openOFDAppendFinish();
        idle();

        assertEquals(2, view.getPageCount());
        // The bytes the view hands back must form a package that a second document opens in the
        // same open, append, finish order.
        KgOfdDocument again = new KgOfdDocument();
        assertEquals(0, again.openByByte("again.ofd", ""));
        again.appendData(view.getOFDByteContent());
        again.openByByteFinish();
        assertEquals(2, again.countPages());
    }

    @Test
    public void withoutACopyrightKeyTheShownDocumentIsReadOnly() throws Exception {
        KgOfdDocument doc = new KgOfdDocument();
        assertEquals(0, doc.open(write("shown.ofd", ofd(true)).getPath(), ""));
        IAppPDFView view = viewer();
        view.setCopyRight("");

        // The view shows the document, but with this key it hands out neither the document nor its
        // signatures.
        view.showView(doc);

        assertNull(view.getOfdDocument());
        assertNull(view.getOfdSignatureList());
    }

    @Test
    public void theAppsViewGivesItsOfdDocument() throws Exception {
        File file = write("keyed.ofd", ofd(true));

        IAppPDFView view = editable(file);

        // The document handed out carries the path it was opened from, and the engine view sees
        // both pages.
        assertEquals(file.getPath(), view.getOfdDocument().getFileName());
        assertEquals(2, view.pdfView.getPageCounts());
    }

    @Test
    public void downloadInPdfNewActivityWritesACopyWithTheSamePages() throws Exception {
        IAppPDFView view = editable(write("download.ofd", ofd(true)));

        // The download button is tapped with touch events; the copy is expected at the external
        // storage root under the source's name.
        tap(((Activity) view.getContext()).findViewById(R.id.tv_download));

        IAppPDFView copy = editable(new File(Environment.getExternalStorageDirectory(), "download.ofd"));
        assertEquals(2, copy.getPageCount());
        // Finding paid on page index 1 shows the second page's text survived the copy.
        assertEquals(1, copy.searchText("paid", 1).size());
    }

    @Test
    public void signatureListReadsTheSeal() throws Exception {
        IAppPDFView view = editable(write("signed.ofd", ofd(true)));

        List<KgOfdSignature> signatures = view.getOfdSignatureList();
        assertEquals(1, signatures.size());
        // The method and company come from the Signature.xml entry that ofd writes.
        assertEquals("1.2.156.10197.1.501", signatures.get(0).getSigMethod());
        assertEquals("ACME", signatures.get(0).getSigCompany());
    }

    private static Annotation freeText(String text) {
        // A free-text note with content, author, time, font size 4 and red colour.
        Annotation annotation = new Annotation();
        annotation.setAnnoContent(text);
        annotation.setAuthorName("admin");
        annotation.setCurDateTime("2024-01-01 10:00:00");
        annotation.setAnnotFontSize(4);
        annotation.setAnnotFontColor(Color.RED);
        return annotation;
    }

    private void insertPicture(IAppPDFView view) throws Exception {
        insertPicture(view, 0);
    }

    private void insertPicture(IAppPDFView view, int page) throws Exception {
        // A solid blue 30 × 15 PNG written to seal.png is the picture that gets inserted.
        Bitmap picture = Bitmap.createBitmap(30, 15, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = write("seal.png", png.toByteArray());
        // pictureAnnotationIsInsertedAtItsRect reads 20, 5, 30, 15 back as x, y, width and height;
        // the box fits inside the 100 × 50 page.
        view.insertHandWriteAnnotation(page, 20, 5, 30, 15, file.getPath(), "admin", "2024-01-01 10:00:00", 0,
                null, null, null);
    }

    @Test
    public void freeTextAnnotationIsInsertedAndListed() throws Exception {
        IAppPDFView view = editable(write("note.ofd", ofd(true)));
        RectF page = view.pdfView.getPageViewBounds(0);

        // The note is dropped at the centre of page 0 in view coordinates and then appears in the
        // list for 5.
        view.doSaveFreeTextAnnot(freeText("Paid\nin full"), page.centerX(), page.centerY());

        List<Annotation> list = view.getAnnotationList(5);
        assertEquals(1, list.size());
        assertEquals("Paid\nin full", list.get(0).getAnnoContent());
        assertEquals("admin", list.get(0).getAuthorName());
    }

    @Test
    public void pictureAnnotationIsInsertedAtItsRect() throws Exception {
        IAppPDFView view = editable(write("picture.ofd", ofd(true)));

        insertPicture(view);

        // The list for 1 holds the picture, and its geometry comes back as strings.
        List<Annotation> list = view.getAnnotationList(1);
        assertEquals(1, list.size());
        Annotation picture = list.get(0);
        assertEquals(Arrays.asList("20.0", "5.0", "30.0", "15.0"),
                Arrays.asList(picture.getX(), picture.getY(), picture.getWidth(), picture.getHeight()));
        // The content is the path of a stored image file, which must not be empty.
        assertTrue(new File(picture.getAnnoContent()).length() > 0);
    }

    @Test
    public void deleteAllAnnotationsRemovesThem() throws Exception {
        IAppPDFView view = editable(write("clean.ofd", ofd(true)));
        insertPicture(view);
        RectF page = view.pdfView.getPageViewBounds(0);
        view.doSaveFreeTextAnnot(freeText("kept"), page.centerX(), page.centerY());

        // Deleting the list for 1 leaves the note from list 5 and marks the document modified.
        view.deleteAllAnnotations(1);

        assertEquals(0, view.getAnnotationList(1).size());
        assertEquals(1, view.getAnnotationList(5).size()); // a note of another type stays
        assertTrue(view.isDocumentModified());
    }

    @Test
    public void saveAsWritesACopyWithTheAnnotation() throws Exception {
        IAppPDFView view = editable(write("original.ofd", ofd(true)));
        insertPicture(view);
        File copy = new File(tmp.getRoot(), "copy.ofd");

        // saveAsDocument must return 0, and a fresh view on the copy must still list the picture.
        assertEquals(0, view.saveAsDocument(copy.getPath()));

        assertEquals(1, editable(copy).getAnnotationList(1).size());
    }

    @Test
    public void saveDocumentWritesTheFileAndAnnouncesIt() throws Exception {
        File file = write("saved.ofd", ofd(true));
        IAppPDFView view = editable(file);
        insertPicture(view);

        assertEquals(0, view.saveDocument());

        // The first broadcast sent by the save carries the saved path as fileName.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(file.getPath(), sent.getStringExtra("fileName"));
        assertEquals(1, editable(file).getAnnotationList(1).size());
    }

    @Test
    public void annotationsOfTwoPagesAreListedOnceEach() throws Exception {
        File file = write("two.ofd", ofd(true));
        IAppPDFView view = editable(file);
        // One picture per page; once reopened, each must appear once in the list for 1, and
        // deleting then saving must leave none.
        insertPicture(view, 0);
        insertPicture(view, 1);
        assertEquals(0, view.saveDocument());

        IAppPDFView again = editable(file);
        assertEquals(2, again.getAnnotationList(1).size());
        again.deleteAllAnnotations(1);
        assertEquals(0, again.saveDocument());
        assertEquals(0, editable(file).getAnnotationList(1).size());
    }

    @Test
    public void customTagsGiveThePageAndTextOfTheTaggedObject() throws Exception {
        ArrayList<OutlineLink> tags = opened(write("tagged.ofd", ofd(true))).getCustomtagList();

        // targetPage is 0-based: Invoice and Amount map to index 0 (page ID 1), State to index 1
        // (page ID 2).
        assertEquals(Arrays.asList(0, 0, 1), Arrays.asList(tags.get(0).targetPage, tags.get(1).targetPage, tags.get(2).targetPage));
        // The tag's text is the text of object 5, which the tag refers to.
        assertEquals("Total 42 EUR", tags.get(1).getCustomtag().getText());
    }

    @Test
    public void pageToBitmapFillsTheBitmapWithThePage() throws Exception {
        IAppPDFView view = editable(write("print.ofd", ofd(true)));

        Bitmap page = view.pageToBitmap(0);
        // The bitmap width must match the page's view width within one pixel; the sample point 89%
        // across and 60% down is x 89 and y 30 of the 100 × 50 page, on the box's top edge.
        assertEquals(view.pdfView.getPageView1fBounds(0).width(), page.getWidth(), 1);
        // the box of page 1 runs from 10 to 90 of its 100 units, at 60% of its height
        assertTrue(Color.red(page.getPixel(page.getWidth() * 89 / 100, page.getHeight() * 60 / 100)) < 128);
    }
}
