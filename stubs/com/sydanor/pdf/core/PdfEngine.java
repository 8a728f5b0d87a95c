// Stand-in for the PDF engine native library istylepdfengine (not served): handle table and document state on Apache PDFBox.
package com.sydanor.pdf.core;

import android.graphics.Bitmap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Engine state behind the natives: every handle (document, page, annotation, field, outline item,
 * destination, signature) is a positive long mapped to one object here. User space is PDF user
 * space; the engine's "page space" is the same, so the user/page transforms are identities.
 */
public final class PdfEngine {
    private static final Map<Long, Object> HANDLES = new HashMap<Long, Object>();
    private static long nextHandle = 1;

    private PdfEngine() {
    }

    /** One opened document. */
    public static final class Doc {
        public PDDocument pd;          // null while encrypted and not yet authenticated
        public byte[] bytes;           // the file as the document was read (signed last)
        public final String path;      // null when opened from bytes
        public boolean modified;
        public int textPage = -1;
        public List<float[]> hits = new ArrayList<float[]>();
        public int hitCursor = -1;
        // per kind, so a field and its merged widget (one dictionary) get separate handles
        final Map<String, Map<COSBase, Long>> objectHandles = new HashMap<String, Map<COSBase, Long>>();

        Doc(byte[] bytes, String path) {
            this.bytes = bytes;
            this.path = path;
        }
    }

    /** A loaded page: document and page index. */
    public static final class Page {
        public final Doc doc;
        public final int index;

        Page(Doc doc, int index) {
            this.doc = doc;
            this.index = index;
        }
    }

    /** A PDF object of a document (annotation, field, outline item, signature dictionary). */
    public static final class Obj {
        public final Doc doc;
        public final COSDictionary dict;
        public final String kind;

        Obj(Doc doc, COSDictionary dict, String kind) {
            this.doc = doc;
            this.dict = dict;
            this.kind = kind;
        }
    }

    /** A destination: action type, 0-based page and {llx, lly, urx, ury} (-999999 = unset). */
    public static final class Dest {
        public final int type;
        public final int page;
        public final float[] rect;

        Dest(int type, int page, float[] rect) {
            this.type = type;
            this.page = page;
            this.rect = rect;
        }
    }

    public static synchronized long register(Object o) {
        long h = nextHandle++;
        HANDLES.put(h, o);
        return h;
    }

    /** The same PDF object of a document always gets the same handle of the given kind. */
    public static synchronized long handleOf(Doc doc, COSDictionary dict, String kind) {
        if (dict == null) {
            return 0;
        }
        Map<COSBase, Long> handles = doc.objectHandles.get(kind);
        if (handles == null) {
            handles = new IdentityHashMap<COSBase, Long>();
            doc.objectHandles.put(kind, handles);
        }
        Long h = handles.get(dict);
        if (h == null) {
            h = register(new Obj(doc, dict, kind));
            handles.put(dict, h);
        }
        return h;
    }

    public static synchronized Object get(long handle) {
        return HANDLES.get(handle);
    }

    public static synchronized void release(long handle) {
        Object o = HANDLES.remove(handle);
        if (o instanceof Obj) {
            Obj obj = (Obj) o;
            Map<COSBase, Long> handles = obj.doc.objectHandles.get(obj.kind);
            if (handles != null) {
                handles.remove(obj.dict);
            }
        }
    }

    public static Doc doc(long handle) {
        Object o = get(handle);
        return o instanceof Doc ? (Doc) o : null;
    }

    /** The document when it is open and readable, else null. */
    public static PDDocument pd(long docHandle) {
        Doc d = doc(docHandle);
        return d == null ? null : d.pd;
    }

    public static Page page(long handle) {
        Object o = get(handle);
        return o instanceof Page ? (Page) o : null;
    }

    public static Obj obj(long handle, String kind) {
        Object o = get(handle);
        if (o instanceof Obj && ((Obj) o).kind.equals(kind) && ((Obj) o).doc.pd != null) {
            return (Obj) o;
        }
        return null;
    }

    // ---- open / close / save

    public static long open(byte[] bytes, String path) {
        if (bytes == null) {
            return 0;
        }
        Doc d = new Doc(bytes, path);
        try {
            d.pd = Loader.loadPDF(bytes, "");
        } catch (InvalidPasswordException e) {
            d.pd = null; // needs the user password: authenticate() opens it
        } catch (IOException e) {
            return 0;
        }
        return register(d);
    }

    public static long openFile(String path) {
        try {
            return open(Files.readAllBytes(new File(path).toPath()), path);
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** 1 when the document is readable (now or already), 0 for a wrong password. */
    public static long authenticate(long docHandle, String password) {
        Doc d = doc(docHandle);
        if (d == null) {
            return 0;
        }
        synchronized (d) {
            if (d.pd != null) {
                return 1;
            }
            try {
                d.pd = Loader.loadPDF(d.bytes, password == null ? "" : password);
                return 1;
            } catch (IOException e) {
                return 0;
            }
        }
    }

    public static synchronized long close(long docHandle) {
        Doc d = doc(docHandle);
        if (d == null) {
            return -1;
        }
        for (Iterator<Map.Entry<Long, Object>> it = HANDLES.entrySet().iterator(); it.hasNext(); ) {
            Object o = it.next().getValue();
            if (o == d || (o instanceof Page && ((Page) o).doc == d) || (o instanceof Obj && ((Obj) o).doc == d)) {
                it.remove();
            }
        }
        try {
            if (d.pd != null) {
                d.pd.close();
            }
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    /**
     * Saves to path through a temporary file, so the document's own file can be overwritten. A
     * signed document is written as it was read with the changes appended (incremental update),
     * so each signature keeps its byte range.
     */
    public static long saveAs(long docHandle, String path) {
        Doc d = doc(docHandle);
        if (d == null || d.pd == null || path == null) {
            return -1;
        }
        synchronized (d) {
            File target = new File(path);
            File tmp = new File(target.getAbsoluteFile().getParentFile(), target.getName() + ".saving");
            try {
                if (d.pd.getSignatureDictionaries().isEmpty()) {
                    d.pd.save(tmp);
                } else {
                    FileOutputStream out = new FileOutputStream(tmp);
                    try {
                        d.pd.saveIncremental(out);
                    } finally {
                        out.close();
                    }
                }
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                d.modified = false;
                return 0;
            } catch (IOException e) {
                tmp.delete();
                return -1;
            }
        }
    }

    // ---- pages

    public static PDRectangle box(PDPage page, long type) {
        switch ((int) type) {
            case 0: return page.getMediaBox();
            case 1: return page.getCropBox();
            case 2: return page.getBleedBox();
            case 3: return page.getTrimBox();
            case 4: return page.getArtBox();
            default: return null;
        }
    }

    public static long bounds(PDDocument pd, long index, long type, float[] result) {
        if (pd == null || index < 0 || index >= pd.getNumberOfPages() || result == null || result.length < 4) {
            return -1;
        }
        PDRectangle r = box(pd.getPage((int) index), type);
        if (r == null) {
            return -1;
        }
        result[0] = r.getLowerLeftX();
        result[1] = r.getLowerLeftY();
        result[2] = r.getUpperRightX();
        result[3] = r.getUpperRightY();
        return 0;
    }

    public static int rotation(PDPage page) {
        return ((page.getRotation() % 360) + 360) % 360;
    }

    /** Index of the page whose /Annots holds dict, or -1. */
    public static int pageOf(PDDocument pd, COSDictionary dict) {
        for (int i = 0; i < pd.getNumberOfPages(); i++) {
            if (indexIn(annots(pd.getPage(i), false), dict) >= 0) {
                return i;
            }
        }
        return -1;
    }

    public static COSArray annots(PDPage page, boolean create) {
        COSArray a = page.getCOSObject().getCOSArray(COSName.ANNOTS);
        if (a == null && create) {
            a = new COSArray();
            page.getCOSObject().setItem(COSName.ANNOTS, a);
        }
        return a;
    }

    public static int indexIn(COSArray array, COSDictionary dict) {
        if (array == null) {
            return -1;
        }
        for (int i = 0; i < array.size(); i++) {
            if (deref(array.get(i)) == dict) {
                return i;
            }
        }
        return -1;
    }

    public static COSBase deref(COSBase b) {
        return b instanceof COSObject ? ((COSObject) b).getObject() : b;
    }

    /**
     * Page user space to device pixels (toDevice) or back: scale in pixels per point, origin at the
     * top-left of the crop box as displayed after the page rotation.
     */
    public static void transformDev(PDPage page, float scale, boolean toDevice, float[] pt) {
        PDRectangle c = page.getCropBox();
        float x0 = c.getLowerLeftX(), y0 = c.getLowerLeftY(), x1 = c.getUpperRightX(), y1 = c.getUpperRightY();
        int rot = rotation(page);
        for (int i = 0; i + 1 < pt.length; i += 2) {
            float x = pt[i], y = pt[i + 1];
            float a, b;
            if (toDevice) {
                switch (rot) {
                    case 90: a = y - y0; b = x - x0; break;
                    case 180: a = x1 - x; b = y - y0; break;
                    case 270: a = y1 - y; b = x1 - x; break;
                    default: a = x - x0; b = y1 - y; break;
                }
                pt[i] = a * scale;
                pt[i + 1] = b * scale;
            } else {
                a = x / scale;
                b = y / scale;
                switch (rot) {
                    case 90: pt[i] = x0 + b; pt[i + 1] = y0 + a; break;
                    case 180: pt[i] = x1 - a; pt[i + 1] = y0 + b; break;
                    case 270: pt[i] = x1 - b; pt[i + 1] = y1 - a; break;
                    default: pt[i] = x0 + a; pt[i + 1] = y1 - b; break;
                }
            }
        }
    }

    // ---- render

    /** Renders pixels [l,r) x [t,b) of the page at dpi into bitmap (already (r-l) x (b-t)). */
    public static long render(long docHandle, long pageIndex, float dpi, int[] rect, Bitmap bitmap) {
        Doc d = doc(docHandle);
        if (d == null || d.pd == null || bitmap == null || rect == null || rect.length < 4
                || pageIndex < 0 || pageIndex >= d.pd.getNumberOfPages() || dpi <= 0) {
            return -1;
        }
        int w = rect[2] - rect[0];
        int h = rect[3] - rect[1];
        if (w <= 0 || h <= 0 || bitmap.getWidth() < w || bitmap.getHeight() < h) {
            return -1;
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setBackground(Color.WHITE);
            g.clearRect(0, 0, w, h);
            g.translate(-rect[0], -rect[1]);
            synchronized (d) {
                // PDFBox makes a missing appearance while it draws, and its note icon resizes the rect: keep the rect
                Map<COSDictionary, COSBase> rects = new IdentityHashMap<>();
                for (PDAnnotation a : d.pd.getPage((int) pageIndex).getAnnotations()) {
                    if (a.getNormalAppearanceStream() == null && a.getCOSObject().containsKey(COSName.RECT)) {
                        rects.put(a.getCOSObject(), a.getCOSObject().getItem(COSName.RECT));
                    }
                }
                new PDFRenderer(d.pd).renderPageToGraphics((int) pageIndex, g, dpi / 72f);
                rects.forEach((a, kept) -> a.setItem(COSName.RECT, kept));
            }
        } catch (IOException e) {
            return -1;
        } finally {
            g.dispose();
        }
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return 0;
    }

    // ---- text search

    /** Rects {llx, lly, urx, ury} in user space of each match of text on the page. */
    public static List<float[]> search(PDDocument pd, int pageIndex, String text, boolean wholeWords,
                                       boolean caseSensitive) throws IOException {
        final StringBuilder chars = new StringBuilder();
        final List<TextPosition> at = new ArrayList<TextPosition>();
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String s, List<TextPosition> positions) {
                for (TextPosition tp : positions) {
                    String u = tp.getUnicode();
                    for (int i = 0; u != null && i < u.length(); i++) {
                        chars.append(u.charAt(i));
                        at.add(tp);
                    }
                }
                chars.append(' ');
                at.add(null);
            }
        };
        stripper.setSortByPosition(true);
        stripper.setStartPage(pageIndex + 1);
        stripper.setEndPage(pageIndex + 1);
        stripper.getText(pd);

        List<float[]> result = new ArrayList<float[]>();
        if (text == null || text.isEmpty()) {
            return result;
        }
        String hay = caseSensitive ? chars.toString() : chars.toString().toLowerCase();
        String needle = caseSensitive ? text : text.toLowerCase();
        PDRectangle crop = pd.getPage(pageIndex).getCropBox();
        for (int from = hay.indexOf(needle); from >= 0; from = hay.indexOf(needle, from + 1)) {
            int end = from + needle.length();
            if (wholeWords && ((from > 0 && Character.isLetterOrDigit(hay.charAt(from - 1)))
                    || (end < hay.length() && Character.isLetterOrDigit(hay.charAt(end))))) {
                continue;
            }
            float[] r = null;
            for (int i = from; i < end; i++) {
                TextPosition tp = at.get(i);
                if (tp == null) {
                    continue;
                }
                float x = crop.getLowerLeftX() + tp.getTextMatrix().getTranslateX();
                float y = crop.getLowerLeftY() + tp.getTextMatrix().getTranslateY();
                float size = tp.getFontSizeInPt();
                float[] g = {x, y - 0.2f * size, x + tp.getWidth(), y + 0.8f * size};
                if (r == null) {
                    r = g;
                } else {
                    r[0] = Math.min(r[0], g[0]);
                    r[1] = Math.min(r[1], g[1]);
                    r[2] = Math.max(r[2], g[2]);
                    r[3] = Math.max(r[3], g[3]);
                }
            }
            if (r != null) {
                result.add(r);
            }
        }
        return result;
    }

    // ---- small helpers

    public static float[] rectOf(COSDictionary dict) {
        COSArray a = dict.getCOSArray(COSName.RECT);
        if (a == null || a.size() < 4) {
            return null;
        }
        PDRectangle r = new PDRectangle(a);
        return new float[]{r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY()};
    }

    public static boolean contains(float[] r, float x, float y) {
        return r != null && x >= Math.min(r[0], r[2]) && x <= Math.max(r[0], r[2])
                && y >= Math.min(r[1], r[3]) && y <= Math.max(r[1], r[3]);
    }

    public static void copyRect(float[] from, float[] to) {
        if (from != null && to != null && to.length >= 4) {
            System.arraycopy(from, 0, to, 0, 4);
        }
    }
}
