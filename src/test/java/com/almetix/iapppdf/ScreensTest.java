/*
 * Drives the SDK's screens under Robolectric the way a user would: it starts activities from
 * intents, clicks buttons and list items found by walking the view tree, and hands one activity's
 * result back to the activity that asked for it. The start helper records every activity it
 * launches in a shared list, and tearDown pauses, stops and destroys each of them. Transfer and
 * printing finish on other threads, so tests poll: they sleep, drain the main looper, and give up
 * after a fixed number of rounds. Fixtures are written to emulated external storage, either as
 * random bytes seeded by their size or as PDFBox documents with a two-entry outline.
 */
package com.almetix.iapppdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.almetix.iapppdf.filetransfer.SPConfiguration;
import com.almetix.iapppdf.filetransfer.SPFileReceiveActivity;
import com.almetix.iapppdf.filetransfer.SPFileSelectorActivity;
import com.almetix.iapppdf.filetransfer.SPFileSendActivity;
import com.almetix.iapppdf.filetransfer.SPFileTransferActivity;
import com.almetix.iapppdf.turnpage.SPCurlView;
import com.almetix.iapppdf.turnpage.SPTurnPageView;
import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.viewer.SPView;
import com.zx.datafingerprint.PDFNewActivity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK screens: document activity, file browser, page turning, printing and LAN file transfer. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Holds the controllers that tearDown must shut down. start inserts at index 0, so an activity
     * is destroyed before the activity that launched it; the browser test appends its controller
     * at the end instead.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() {
        // discovery goes to this machine's loopback (the broadcast address setting)
        System.setProperty(SPConfiguration.KEY_BROADCAST_ADDR, InetAddress.getLoopbackAddress().getHostName());
    }

    @After
    public void tearDown() {
        // The list is walked front to back, which runs the newest activity started through start
        // first.
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        // Clearing the property keeps the loopback setting from carrying over to other test
        // classes that run in the same JVM.
        System.clearProperty(SPConfiguration.KEY_BROADCAST_ADDR);
    }

    @Test
    public void sendsTwoFilesToTheReceiver() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "outbox");
        // The two sizes, 307200 and 1500 bytes, check a large file and a small file in one
        // transfer; the returned bytes are kept to compare with what arrives.
        byte[] first = write(new File(dir, "a.pdf"), 300 * 1024);
        byte[] second = write(new File(dir, "b.ofd"), 1500);

        SPFileTransferActivity menu = start(SPFileTransferActivity.class, null);
        // Index 1 of the menu's buttons opens the receive screen and index 0 opens the send
        // screen, counted in view-tree order. The receiver is started first so it is already
        // running when the sender searches.
        buttons(menu).get(1).performClick();
        start(SPFileReceiveActivity.class, shadowOf(menu).getNextStartedActivity());
        buttons(menu).get(0).performClick();
        SPFileSendActivity send = start(SPFileSendActivity.class, shadowOf(menu).getNextStartedActivity());

        buttons(send).get(0).performClick();  // choose files
        // This pick intent is used twice: to start the selector, and later by receiveResult to
        // route the selector's result back to the send screen.
        Intent pick = shadowOf(send).getNextStartedActivityForResult().intent;
        SPFileSelectorActivity selector = start(SPFileSelectorActivity.class, pick);
        ListView list = find(selector, ListView.class).get(0);
        // The selector must list this directory as a non-File item whose text starts with the
        // trailing slash. clickItem compares File items by getName, and a File named "outbox"
        // would not match "outbox/".
        clickItem(list, "outbox/");
        clickItem(list, "a.pdf");
        clickItem(list, "b.ofd");
        // Button index 1 is the selector's OK. Its result code and intent are handed to the
        // sender, which should then list both chosen files.
        buttons(selector).get(1).performClick();  // OK
        shadowOf(send).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        assertEquals(2, find(send, ListView.class).get(0).getAdapter().getCount());

        buttons(send).get(1).performClick();  // send: discovery
        // waitForDialog skips progress dialogs, so the first dialog it returns is the alert that
        // reports a found receiver.
        AlertDialog found = waitForDialog(null);
        found.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The loop rereads the size of this same list, so it relies on the list growing as new
        // dialogs appear. It waits at most 300 rounds of 100 ms, about 30 s, for four dialogs.
        List<Dialog> shown = ShadowDialog.getShownDialogs();  // searching, found, and one result on each side
        for (int i = 0; i < 300 && shown.size() < 4; i++) {
            idle(100);
        }
        List<String> messages = new ArrayList<String>();
        // The first two shown dialogs are the search and found dialogs; the ones after them are
        // the results from the sender and the receiver.
        for (Dialog dialog : shown.subList(2, shown.size())) {
            messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
        }
        assertEquals(messages.toString(), 2, messages.size());
        assertTrue(messages.toString(), messages.contains("2个文件已接收成功!"));
        // Both result messages must begin with the file count 2. The contains check above pins the
        // receiver's exact wording.
        assertTrue(messages.toString(), messages.get(0).startsWith("2") && messages.get(1).startsWith("2"));
        // The receiver is expected to save files under kgpdffiles/receive on external storage,
        // keeping their original names.
        File inbox = new File(Environment.getExternalStorageDirectory(), "kgpdffiles/receive");
        assertArrayEquals(first, Files.readAllBytes(new File(inbox, "a.pdf").toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(inbox, "b.ofd").toPath()));
    }

    @Test
    public void documentActivityOpensAViewUri() throws Exception {
        File pdf = writePdf(new File(Environment.getExternalStorageDirectory(), "doc.pdf"), 3);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf));
        // The manifest must resolve a VIEW of a file URI to exactly one activity,
        // DocumentActivity.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
        assertEquals(1, found.size());
        assertEquals(DocumentActivity.class.getName(), found.get(0).activityInfo.name);
        DocumentActivity activity = start(DocumentActivity.class, view);
        // The container is looked up through another module's R class by the id name given here,
        // and the PDF view is expected to be its first child.
        ViewGroup container = activity.findViewById(com.zx.base.R.id.accessibility_custom_action_23);
        IAppPDFView pdfView = (IAppPDFView) container.getChildAt(0);
        assertEquals(3, pdfView.getPageCount());

        // The outline entries come from writePdf: with 3 pages there are two entries, for page 1
        // and page 3.
        OutlineDialog outline = new OutlineDialog(activity, pdfView, pdfView.getOutlineList());
        outline.show();
        assertEquals("标题", ((TextView) outline.findViewById(com.zx.datafingerprint.R.id.adjust_height)).getText());
        ListView entries = find(outline.getWindow().getDecorView(), ListView.class).get(0);
        // Item 1 is the last-page entry. Clicking it should dismiss the dialog and move to page
        // index 2, because page numbers are zero-based here.
        assertEquals("第3页", entries.getAdapter().getItem(1).toString());
        shadowOf(entries).performItemClick(1);
        // Draining the main looper runs any posted dismissal and page change before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(outline.isShowing());
        assertEquals(2, pdfView.getCurrentPageNo());
    }

    @Test
    public void fileBrowserListsPdfAndOfdAndOpensThePickInTheReader() throws Exception {
        File docs = new File(Environment.getExternalStorageDirectory(), "docs");
        File pdf = writePdf(new File(docs, "a.pdf"), 2);
        // The upper-case extension and the .txt file test the filter: the listing expected below
        // includes b.OFD and leaves out c.txt, with the subfolder listed first.
        write(new File(docs, "b.OFD"), 10);
        write(new File(docs, "c.txt"), 10);
        new File(docs, "sub").mkdirs();
        ActivityController<SPBaseFileBrowserActivity> controller =
                Robolectric.buildActivity(SPBaseFileBrowserActivity.class).setup();
        started.add(controller);
        SPBaseFileBrowserActivity browser = controller.get();
        // The tab host id is resolved at run time from its resource name through SPResource, not
        // from an R constant.
        TabHost host = browser.findViewById(SPResource.getIdByName(browser, "id", "browserTabHost"));
        assertEquals("最近打开", host.getCurrentTabTag());  // the tags are the strings looked up by name
        host.setCurrentTab(1);
        assertEquals("本地文件", host.getCurrentTabTag());
        ListView local = (ListView) host.getCurrentView();
        clickItem(local, "docs");
        List<String> names = new ArrayList<String>();
        // Counting starts at 1, skipping the adapter's first entry. The remaining items are File
        // objects.
        for (int i = 1; i < local.getAdapter().getCount(); i++) {
            names.add(((File) local.getAdapter().getItem(i)).getName());
        }
        assertEquals(Arrays.asList("sub", "a.pdf", "b.OFD"), names);

        // Picking the PDF must start a VIEW intent carrying the file's URI, and
        // SPReaderViewActivity opening that intent must show its two pages.
        clickItem(local, "a.pdf");
        Intent open = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(pdf), open.getData());
        SPReaderViewActivity reader = start(SPReaderViewActivity.class, open);
        assertEquals(2, find(reader, IAppPDFView.class).get(0).getPageCount());

        // The recent tab is checked after a pause and resume cycle. It must hold exactly one item,
        // the opened URI itself rather than a File.
        controller.pause().resume();
        host.setCurrentTab(0);
        ListView recent = (ListView) host.getCurrentView();
        assertEquals(1, recent.getAdapter().getCount());
        assertEquals(Uri.fromFile(pdf), recent.getAdapter().getItem(0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void turnPageViewShowsTwoPagesSideBySideAndTurns() throws Exception {
        SPDocument book = new SPDocument();
        // The assertion treats a return value of 0 from open as success.
        assertEquals(0, book.open(writePdf(new File(Environment.getExternalStorageDirectory(), "book.pdf"), 3).getPath()));
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            SPTurnPageView view = new SPTurnPageView(activity, new SPView(activity, book, "admin")); // the viewer's document
            // Measuring and laying out at exactly 800×500 fixes the size before drawing. The
            // sample points x=200 and x=600 fall in the left and right halves, at the vertical
            // centre y=250.
            view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 800, 500);
            SPCurlView curl = (SPCurlView) view.getChildAt(0);
            assertEquals(SPCurlView.SHOW_TWO_PAGES, curl.getViewMode());  // wider than high
            Bitmap screen = Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(screen));
            assertEquals(Color.WHITE, screen.getPixel(200, 250));  // left page, over the view's dark background
            assertEquals(Color.WHITE, screen.getPixel(600, 250));  // right page

            // With 3 pages shown two at a time, a tap on the right half moves the index from 0 to
            // 2. A second right tap leaves it at 2, and a tap at x=100 on the left half returns it
            // to 0.
            tap(curl, 700);  // right half: next spread
            assertEquals(2, curl.getCurrentIndex());
            tap(curl, 700);  // no page after the last
            assertEquals(2, curl.getCurrentIndex());
            tap(curl, 100);
            assertEquals(0, curl.getCurrentIndex());
        } finally {
            book.close();
        }
    }

    /**
     * Sends a down event and then an up event 10 ms later at the same point. y is fixed at 250,
     * the vertical centre of the 500-pixel-high view used above.
     */
    private static void tap(View view, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 250, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 250, 0));
    }

    @Test
    public void printingStaysBehindTheCopyrightKey() throws Exception {
        File pdf = writePdf(new File(Environment.getExternalStorageDirectory(), "print.pdf"), 2);
        final List<String> services = new ArrayList<String>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The wrapper still delegates every service lookup, so the view behaves as usual. It only
        // records the name of each service requested.
        ContextWrapper context = new ContextWrapper(activity) {
            @Override
            public Object getSystemService(String name) {
                services.add(name);
                return super.getSystemService(name);
            }
        };
        IAppPDFView view = new IAppPDFView(context);
        view.setCopyRight("");  // no key: the document opens read-only
        assertEquals(0, view.openDocument(pdf.getPath()));
        view.printDocument();
        assertFalse(services.contains(Context.PRINT_SERVICE));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void printsEveryPageThroughTheAppsViewer() throws Exception {
        File pdf = writePdf(new File(Environment.getExternalStorageDirectory(), "print.pdf"), 3);
        // The new page content fills a rectangle from x 100 to 500 and y 300 to 500. On PDFBox's
        // default Letter page (612×792) this covers the page centre at (306, 396), which is the
        // pixel checked after printing.
        try (PDDocument doc = Loader.loadPDF(pdf)) {  // ink on each page
            for (PDPage page : doc.getPages()) {
                PDPageContentStream ink = new PDPageContentStream(doc, page);
                ink.addRect(100, 300, 400, 200);
                ink.fill();
                ink.close();
            }
            doc.save(pdf);
        }
        PDFNewActivity app = start(PDFNewActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf)));
        // The latest dialog right after launch must be the licence alert with this message. The
        // test then goes on, so printing is expected to work despite it.
        AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("序列号异常！", shadowOf(licence).getMessage().toString());  // printed behind the licence check
        IAppPDFView view = (IAppPDFView) ((ViewGroup) app.findViewById(com.zx.datafingerprint.R.id.book_frame)).getChildAt(0);

        view.printDocument();
        File[] jobs = null;  // the spooler's output, once written
        // Polls every 50 ms, up to 300 times (about 15 s), for a file under cache/print. The
        // filter ignores zero-length files, so only a written job counts.
        for (int i = 0; i < 300 && (jobs == null || jobs.length == 0); i++) {
            idle(50);
            jobs = new File(app.getCacheDir(), "print").listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.length() > 0;
                }
            });
        }
        assertEquals(1, jobs.length);
        try (PDDocument printed = Loader.loadPDF(jobs[0])) {
            assertEquals(3, printed.getNumberOfPages());
            PDFRenderer renderer = new PDFRenderer(printed);
            for (int i = 0; i < 3; i++) {
                // Each page is rendered at quarter scale and sampled at its centre. Masking drops
                // the alpha channel. Because red is the top byte, the below-0x404040 test chiefly
                // requires red under 0x40; pure black gives 0.
                BufferedImage page = renderer.renderImage(i, 0.25f);
                int ink = page.getRGB(page.getWidth() / 2, page.getHeight() / 2) & 0xffffff;
                assertTrue(Integer.toHexString(ink), ink < 0x404040);
            }
        }
    }

    @Test
    public void noReceiverFound() throws Exception {
        // Placing the file at the storage root lets the selector list it without opening a
        // directory first.
        write(new File(Environment.getExternalStorageDirectory(), "c.pdf"), 10);
        SPFileSendActivity send = start(SPFileSendActivity.class, new Intent());
        buttons(send).get(0).performClick();
        SPFileSelectorActivity selector = start(SPFileSelectorActivity.class,
                shadowOf(send).getNextStartedActivityForResult().intent);
        clickItem(find(selector, ListView.class).get(0), "c.pdf");
        buttons(selector).get(1).performClick();
        // Here the result is routed with the selector's own starting intent, the same intent the
        // sender created for the pick.
        shadowOf(send).receiveResult(selector.getIntent(), shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        buttons(send).get(1).performClick();
        AlertDialog result = waitForDialog(null);
        // No receiver is running, so the final alert must hide its positive button.
        assertTrue(result.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() != View.VISIBLE);
    }

    @Test
    public void cancelledPick() {
        SPFileSendActivity send = start(SPFileSendActivity.class, new Intent());
        buttons(send).get(0).performClick();
        Intent pick = shadowOf(send).getNextStartedActivityForResult().intent;
        SPFileSelectorActivity selector = start(SPFileSelectorActivity.class, pick);
        // Backing out must finish the selector without setting a result intent.
        selector.onBackPressed();
        assertTrue(selector.isFinishing());
        assertNull(shadowOf(selector).getResultIntent());
        shadowOf(send).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        // After the empty result, the send screen's list must have no adapter at all, not merely
        // an empty one.
        assertNull(find(send, ListView.class).get(0).getAdapter());
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through its launch lifecycle. A null intent is accepted, as the
        // menu start shows.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(0, controller);
        return controller.get();
    }

    private static byte[] write(File file, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding Random with the size makes the content repeatable for a given size. The bytes
        // are returned so tests can compare them with the received copy.
        new Random(size).nextBytes(data);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return data;
    }

    /** A PDF with an outline entry "第N页" for the first and the last page. */
    private static File writePdf(File file, int pages) throws Exception {
        file.getParentFile().mkdirs();
        PDDocument doc = new PDDocument();
        for (int i = 0; i < pages; i++) {
            doc.addPage(new PDPage());
        }
        PDDocumentOutline outline = new PDDocumentOutline();
        // For 3 pages the indices are 0 and 2, giving the titles for page 1 and page 3. With a
        // single page both indices are 0, so page 1 gets two entries.
        for (int i : new int[] {0, pages - 1}) {
            PDOutlineItem item = new PDOutlineItem();
            item.setTitle("第" + (i + 1) + "页");
            PDPageFitDestination dest = new PDPageFitDestination();
            dest.setPage(doc.getPage(i));
            item.setDestination(dest);
            outline.addLast(item);
        }
        doc.getDocumentCatalog().setDocumentOutline(outline);
        doc.save(file);
        doc.close();
        return file;
    }

    private static void clickItem(ListView list, String prefix) {
        // The first item whose label starts with the prefix is clicked. File items are compared by
        // name and all others by String.valueOf. If none matches, an AssertionError names the
        // prefix.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if ((item instanceof File ? ((File) item).getName() : String.valueOf(item)).startsWith(prefix)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(prefix + " not listed");
    }

    /** Runs the main looper until an alert dialog other than the given one is showing. */
    private static AlertDialog waitForDialog(Dialog previous) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Dialog latest = ShadowDialog.getLatestDialog();
            // ProgressDialog is excluded because it extends AlertDialog, and a search spinner
            // would otherwise match. The wait is at most 300 rounds of 100 ms.
            if (latest instanceof AlertDialog && latest != previous && latest.isShowing()
                    && !(latest instanceof android.app.ProgressDialog)) {
                return (AlertDialog) latest;
            }
            idle(100);
        }
        throw new AssertionError("no dialog");
    }

    private static void idle(long millis) throws InterruptedException {
        // Sleeping gives background threads time to make progress. Draining the main looper then
        // runs whatever they posted to it.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Button> buttons(Activity activity) {
        return find(activity, Button.class);
    }

    private static <V extends View> List<V> find(Activity activity, Class<V> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    private static <V extends View> List<V> find(View root, Class<V> type) {
        List<V> found = new ArrayList<V>();
        collect(root, type, found);
        return found;
    }

    private static <V extends View> void collect(View view, Class<V> type, List<V> found) {
        // The walk is depth-first with each parent before its children, so list indices follow
        // layout order. The button indices used by the tests rely on this order.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
