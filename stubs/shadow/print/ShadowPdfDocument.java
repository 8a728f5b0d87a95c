// Stand-in for the device's PDF writer (Robolectric runs none of PdfDocument's natives): each page's canvas draws on a bitmap that becomes a page image in a PDFBox document.
package shadow.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A page is pageWidth x pageHeight points; its canvas covers the content rectangle at one pixel
 * per point, and what is left transparent stays paper.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, Document> documents = new ConcurrentHashMap<Long, Document>();

    private static class Document {
        final PDDocument pdf = new PDDocument();
        Bitmap content;
        PDRectangle media;
        int left;
        int top;
    }

    @Implementation
    protected long nativeCreateDocument() {
        long handle = handles.incrementAndGet();
        documents.put(handle, new Document());
        return handle;
    }

    @Implementation
    protected static long nativeStartPage(long document, int pageWidth, int pageHeight,
            int contentLeft, int contentTop, int contentRight, int contentBottom) {
        Document doc = documents.get(document);
        doc.media = new PDRectangle(pageWidth, pageHeight);
        doc.left = contentLeft;
        doc.top = contentTop;
        // Unlike Android's PdfDocument, which keeps a page's drawing as vector PDF content, this
        // canvas draws on a bitmap, so text and paths reach the PDF as one lossless image at one
        // pixel per point.
        doc.content = Bitmap.createBitmap(contentRight - contentLeft, contentBottom - contentTop, Bitmap.Config.ARGB_8888);
        // a raster canvas of its own, which the page's PdfCanvas owns and releases
        return (Long) ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster",
                ClassParameter.from(long.class, doc.content.getNativeInstance()));
    }

    @Implementation
    protected void nativeFinishPage(long document) throws IOException {
        Document doc = documents.get(document);
        int w = doc.content.getWidth();
        int h = doc.content.getHeight();
        int[] pixels = new int[w * h];
        doc.content.getPixels(pixels, 0, w, 0, 0, w, h);
        doc.content.recycle();
        doc.content = null;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);

        PDPage page = new PDPage(doc.media);
        doc.pdf.addPage(page);
        PDPageContentStream stream = new PDPageContentStream(doc.pdf, page);
        stream.drawImage(LosslessFactory.createFromImage(doc.pdf, image),
                doc.left, doc.media.getHeight() - doc.top - h, w, h);
        stream.close();
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        // the device's writer leaves the stream open; PDFBox would close it
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The chunk buffer, which the device's writer uses to copy output into the stream, is
        // ignored; the whole PDF is built in memory and copied at once.
        documents.get(document).pdf.save(bytes);
        bytes.writeTo(out);
    }

    @Implementation
    protected void nativeClose(long document) throws IOException {
        Document doc = documents.remove(document);
        if (doc != null) {
            doc.pdf.close();
        }
    }
}
