// Stand-in for the PDF engine natives of SPAnnotation (libistylepdfengine, not served): Robolectric shadow working on Apache PDFBox.
package com.sydanor.pdf.core;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * Answers SPAnnotation's native calls by reading and writing the annotation's dictionary in a
 * PDFBox document, which PdfEngine resolves from the handle. Most setters return -1 when the
 * handle resolves to nothing or an argument is unusable, and 0 after marking the owning document
 * modified; many writes lock on that document object. Pen erasing takes two calls in order:
 * nativeAnnotDeletePenNearPoint keeps the remaining content tokens in a weak map keyed by the
 * dictionary, and nativeAnnotUpdatePenPoint writes them into the normal appearance and clears the
 * entry. Seal data lives in a KGSeal sub-dictionary, and signature checks go through BouncyCastle
 * and ShadowSPSignature.
 */
@Implements(value = SPAnnotation.class, isInAndroidSdk = false)
public class ShadowSPAnnotation {
    private static final COSName ANNOT_ID = COSName.getPDFName("AnnotID");
    private static final COSName ANNOT_INFO = COSName.getPDFName("AnnotInfo");
    private static final COSName WIDGET_TITLE = COSName.getPDFName("AnnotTitle");

    private static PdfEngine.Obj annot(long h) {
        return PdfEngine.obj(h, "annot");
    }

    /** An entry the annotation lacks reads as "": the SDK compares titles and names without null checks. */
    private static String getString(long h, COSName key) {
        PdfEngine.Obj a = annot(h);
        return a == null ? null : a.dict.getString(key, "");
    }

    private static long setString(long h, COSName key, String value) {
        PdfEngine.Obj a = annot(h);
        if (a == null) {
            return -1;
        }
        synchronized (a.doc) {
            a.dict.setString(key, value);
            if (key != COSName.M) {
                a.dict.setDate(COSName.M, Calendar.getInstance());
            }
            a.doc.modified = true;
        }
        return 0;
    }

    private static long changed(PdfEngine.Obj a) {
        a.doc.modified = true;
        return 0;
    }

    // ---- list / identity

    @Implementation
    protected long nativeAnnotNext(long h) {
        PdfEngine.Obj a = annot(h);
        if (a == null) {
            return 0;
        }
        int pageIndex = PdfEngine.pageOf(a.doc.pd, a.dict);
        if (pageIndex < 0) {
            return 0;
        }
        COSArray annots = PdfEngine.annots(a.doc.pd.getPage(pageIndex), false);
        for (int i = PdfEngine.indexIn(annots, a.dict) + 1; i < annots.size(); i++) {
            if (PdfEngine.deref(annots.get(i)) instanceof COSDictionary) {
                return PdfEngine.handleOf(a.doc, (COSDictionary) PdfEngine.deref(annots.get(i)), "annot");
            }
        }
        return 0;
    }

    /** The SPAnnotSubtype ordinal of the subtype; unknown subtypes give SP_ANNOT_UNKNOWN. */
    @Implementation
    protected long nativeAnnotType(long h) {
        String subtype = nativeAnnotSubtype(h);
        for (int i = 0; i < ShadowSPPage.SUBTYPES.length; i++) {
            if (ShadowSPPage.SUBTYPES[i].equals(subtype)) {
                return i;
            }
        }
        return SPAnnotSubtype.SP_ANNOT_UNKNOWN.ordinal();
    }

    @Implementation
    protected String nativeAnnotSubtype(long h) {
        PdfEngine.Obj a = annot(h);
        return a == null ? null : a.dict.getNameAsString(COSName.SUBTYPE);
    }

    @Implementation
    protected long nativeAnnotDelete(long h) {
        PdfEngine.Obj a = annot(h);
        if (a == null) {
            return -1;
        }
        synchronized (a.doc) {
            int pageIndex = PdfEngine.pageOf(a.doc.pd, a.dict);
            if (pageIndex < 0) {
                return -1;
            }
            PDPage page = a.doc.pd.getPage(pageIndex);
            COSArray annots = PdfEngine.annots(page, false);
            annots.remove(PdfEngine.indexIn(annots, a.dict));
            COSDictionary popup = a.dict.getCOSDictionary(COSName.getPDFName("Popup"));
            if (popup != null && PdfEngine.indexIn(annots, popup) >= 0) {
                annots.remove(PdfEngine.indexIn(annots, popup));
            }
            PdfEngine.release(h);
            return changed(a);
        }
    }

    // ---- geometry

    @Implementation
    protected long nativeAnnotRect(long h, float[] rect) {
        PdfEngine.Obj a = annot(h);
        float[] r = a == null ? null : PdfEngine.rectOf(a.dict);
        if (r == null) {
            return -1;
        }
        PdfEngine.copyRect(r, rect);
        return 0;
    }

    @Implementation
    protected long nativeAnnotSetRect(long h, float[] rect) {
        PdfEngine.Obj a = annot(h);
        if (a == null || rect == null || rect.length < 4) {
            return -1;
        }
        PDRectangle r = new PDRectangle(Math.min(rect[0], rect[2]), Math.min(rect[1], rect[3]),
                Math.abs(rect[2] - rect[0]), Math.abs(rect[3] - rect[1]));
        synchronized (a.doc) {
            a.dict.setItem(COSName.RECT, r.getCOSArray());
        }
        return changed(a);
    }

    // ---- text properties

    /** A widget shares its dictionary with its field, whose /T is the field's name: its title is kept apart. */
    private static COSName titleKey(long h) {
        PdfEngine.Obj a = annot(h);
        return a != null && "Widget".equals(a.dict.getNameAsString(COSName.SUBTYPE)) ? WIDGET_TITLE : COSName.T;
    }

    @Implementation
    protected String nativeAnnotTitle(long h) {
        return getString(h, titleKey(h));
    }

    @Implementation
    protected long nativeAnnotSetTitle(long h, String title) {
        return setString(h, titleKey(h), title);
    }

    @Implementation
    protected String nativeAnnotContents(long h) {
        return getString(h, COSName.CONTENTS);
    }

    @Implementation
    protected long nativeAnnotSetContents(long h, String contents) {
        return setString(h, COSName.CONTENTS, contents);
    }

    @Implementation
    protected String nativeAnnotCreationDate(long h) {
        return getString(h, COSName.CREATION_DATE);
    }

    @Implementation
    protected long nativeAnnotSetCreationDate(long h, String date) {
        return setString(h, COSName.CREATION_DATE, date);
    }

    @Implementation
    protected String nativeAnnotModifiedDate(long h) {
        return getString(h, COSName.M);
    }

    @Implementation
    protected String nativeAnnotUniqueName(long h) {
        return getString(h, COSName.NM);
    }

    @Implementation
    protected long nativeAnnotSetUniqueName(long h, String name) {
        return setString(h, COSName.NM, name);
    }

    @Implementation
    protected String nativeAnnotGetAnnotID(long h) {
        return getString(h, ANNOT_ID);
    }

    @Implementation
    protected long nativeAnnotSetAnnotID(long h, long docHandle, String id) {
        return setString(h, ANNOT_ID, id);
    }

    @Implementation
    protected String nativeAnnotGetAnnotInfo(long h) {
        return getString(h, ANNOT_INFO);
    }

    @Implementation
    protected long nativeAnnotSetAnnotInfo(long h, long docHandle, String info) {
        return setString(h, ANNOT_INFO, info);
    }

    // ---- style

    @Implementation
    protected int nativeAnnotFlags(long h) {
        PdfEngine.Obj a = annot(h);
        return a == null ? 0 : a.dict.getInt(COSName.F, 0);
    }

    @Implementation
    protected long nativeAnnotSetFlags(long h, int flags) {
        PdfEngine.Obj a = annot(h);
        if (a == null) {
            return -1;
        }
        a.dict.setInt(COSName.F, flags);
        return changed(a);
    }

    /** rgb: red, green, blue from 0 to 1. */
    @Implementation
    protected long nativeAnnotSetColor(long h, float[] rgb) {
        PdfEngine.Obj a = annot(h);
        if (a == null || rgb == null || rgb.length < 3) {
            return -1;
        }
        COSArray c = new COSArray();
        for (int i = 0; i < 3; i++) {
            c.add(new COSFloat(rgb[i]));
        }
        a.dict.setItem(COSName.C, c);
        return changed(a);
    }

    /** The colour /C as 0xRRGGBB (black when unset). */
    @Implementation
    protected long nativeAnnotColor(long h) {
        PdfEngine.Obj a = annot(h);
        float[] c = a == null || a.dict.getCOSArray(COSName.C) == null ? new float[3] : a.dict.getCOSArray(COSName.C).toFloatArray();
        return c.length < 3 ? 0 : (Math.round(c[0] * 255) << 16) | (Math.round(c[1] * 255) << 8) | Math.round(c[2] * 255);
    }

    /** The border width /BS /W (1 when unset, as PDF has it). */
    @Implementation
    protected float nativeAnnotGetBorderWidth(long h) {
        PdfEngine.Obj a = annot(h);
        COSDictionary bs = a == null ? null : a.dict.getCOSDictionary(COSName.BS);
        return bs == null ? 1 : bs.getFloat(COSName.W, 1);
    }

    @Implementation
    protected long nativeAnnotBorderWidth(long h, float width) {
        PdfEngine.Obj a = annot(h);
        if (a == null) {
            return -1;
        }
        COSDictionary bs = new COSDictionary();
        bs.setItem(COSName.TYPE, COSName.BS);
        bs.setFloat(COSName.W, width);
        a.dict.setItem(COSName.BS, bs);
        return changed(a);
    }

    /** Kept with the annotation and used by its vector appearance (e.g. "Multiply"). */
    @Implementation
    protected long nativeAnnotSetBlendMode(long h, String mode) {
        PdfEngine.Obj a = annot(h);
        if (a == null || mode == null) {
            return -1;
        }
        a.dict.setName(COSName.BM, mode);
        return changed(a);
    }

    // ---- appearance

    /** Builds the normal appearance from the annotation's properties (PDFBox appearance handlers). */
    @Implementation
    protected long nativeAnnotUpdateAppearance(long h) {
        PdfEngine.Obj a = annot(h);
        if (a == null) {
            return -1;
        }
        String subtype = a.dict.getNameAsString(COSName.SUBTYPE);
        if (("Stamp".equals(subtype) || "Widget".equals(subtype)) && a.dict.containsKey(COSName.AP)) {
            return 0; // vector, image or field appearance already made
        }
        if ("Sound".equals(subtype)) { // PDFBox draws none: a speaker in the note's colour over the rect
            float[] r = PdfEngine.rectOf(a.dict);
            long c = nativeAnnotColor(h);
            return r == null ? -1 : nativeAnnotSetVertorData(h, 0, r[0], r[1], r[2], r[3], String.format(java.util.Locale.ROOT,
                    "q %.3f 0 0 %.3f 0 0 cm %.3f %.3f %.3f rg .15 .35 m .35 .35 l .6 .12 l .6 .88 l .35 .65 l .15 .65 l h f"
                            + " .7 .3 m .85 .5 l .7 .7 l .06 w S Q", Math.abs(r[2] - r[0]), Math.abs(r[3] - r[1]),
                    (c >> 16 & 255) / 255f, (c >> 8 & 255) / 255f, (c & 255) / 255f));
        }
        synchronized (a.doc) {
            try {
                if ("FreeText".equals(subtype)) {
                    fitFreeText(a);
                }
                COSArray rect = a.dict.getCOSArray(COSName.RECT);
                PDAnnotation.createAnnotation(a.dict).constructAppearances(a.doc.pd);
                if ("Text".equals(subtype) && rect != null) {
                    a.dict.setItem(COSName.RECT, rect); // PDFBox's note icon sets an 18 x 20 rect of its own
                }
            } catch (IOException | RuntimeException e) {
                return -1;
            }
        }
        return changed(a);
    }

    /** A stamp appearance given as content stream alone: drawn like vector data over the current rect. */
    @Implementation
    protected long nativeAnnotSetStampAP(long h, String ap) {
        float[] r = annot(h) == null ? null : PdfEngine.rectOf(annot(h).dict);
        return r == null ? -1 : nativeAnnotSetVertorData(h, 0, r[0], r[1], r[2], r[3], ap);
    }

    /**
     * A free-text note grows from its lower-left corner to hold its text (the SDK puts a 12 x 12 box
     * first); with line feed set, no further than the page's right edge, its lines wrapped to fit.
     */
    private static void fitFreeText(PdfEngine.Obj a) throws IOException {
        float[] r = PdfEngine.rectOf(a.dict);
        String text = a.dict.getString(COSName.CONTENTS);
        if (r == null || text == null || text.isEmpty()) {
            return;
        }
        float size = fontOf(a)[0] > 0 ? fontOf(a)[0] : 12;
        org.apache.pdfbox.pdmodel.font.PDFont font = new org.apache.pdfbox.pdmodel.font.PDType1Font(
                org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName.HELVETICA);
        float max = Float.MAX_VALUE;
        int page = PdfEngine.pageOf(a.doc.pd, a.dict);
        if (a.dict.getInt(LINE_FEED, 0) != 0 && page >= 0) {
            max = a.doc.pd.getPage(page).getCropBox().getUpperRightX() - Math.min(r[0], r[2]) - size;
        }
        float w = 0;
        int lines = 0;
        for (String line : text.split("\n")) {
            java.text.BreakIterator breaks = java.text.BreakIterator.getLineInstance();
            breaks.setText(line);
            int start = 0;
            for (int end = breaks.next(), last = 0; ; last = end, end = breaks.next()) {
                boolean full = end != java.text.BreakIterator.DONE && width(font, line.substring(start, end).trim(), size) > max;
                if (end == java.text.BreakIterator.DONE || (full && last > start)) { // the line so far is set
                    int stop = end == java.text.BreakIterator.DONE ? line.length() : last;
                    w = Math.max(w, width(font, line.substring(start, stop).trim(), size));
                    lines++;
                    start = stop;
                    if (end == java.text.BreakIterator.DONE) {
                        break;
                    }
                }
            }
        }
        PDRectangle box = new PDRectangle(Math.min(r[0], r[2]), Math.min(r[1], r[3]), Math.max(12, w + size),
                Math.max(12, lines * size * 1.2f + size / 2));
        a.dict.setItem(COSName.RECT, box.getCOSArray());
    }

    private static float width(org.apache.pdfbox.pdmodel.font.PDFont font, String s, float size) throws IOException {
        try {
            return font.getStringWidth(s) / 1000 * size;
        } catch (IllegalArgumentException e) {
            return s.length() * size; // not in the font's encoding: a full em each
        }
    }

    /**
     * The appearance is the given content stream (PDF path operators relative to the lower-left
     * corner of the box llx, lly, urx, ury), which also becomes the rect.
     */
    @Implementation
    protected long nativeAnnotSetVertorData(long h, long docHandle, float llx, float lly, float urx, float ury,
                                            String data) {
        PdfEngine.Obj a = annot(h);
        if (a == null || data == null) {
            return -1;
        }
        PDDocument pd = a.doc.pd;
        synchronized (a.doc) {
            PDAppearanceStream ap = new PDAppearanceStream(pd);
            ap.setBBox(new PDRectangle(0, 0, Math.abs(urx - llx), Math.abs(ury - lly)));
            PDResources res = new PDResources();
            String prefix = blend(a, res);
            ap.setResources(res);
            COSStream stream = ap.getCOSObject();
            try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
                out.write((prefix + data).getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                return -1;
            }
            PDAppearanceDictionary apd = new PDAppearanceDictionary();
            apd.setNormalAppearance(ap);
            a.dict.setItem(COSName.AP, apd);
            nativeAnnotSetRect(h, new float[]{llx, lly, urx, ury});
        }
        return changed(a);
    }

    /** The "/GSn gs" that puts the annotation's blend mode /BM (e.g. Multiply) in force; "" without one. */
    private static String blend(PdfEngine.Obj a, PDResources res) {
        String mode = a.dict.getNameAsString(COSName.BM);
        if (mode == null) {
            return "";
        }
        PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
        gs.getCOSObject().setName(COSName.BM, mode);
        return "/" + res.add(gs).getName() + " gs\n";
    }

    /** The normal appearance, or null when there is none. */
    private static PDAppearanceStream normalOf(PdfEngine.Obj a) {
        try {
            return a == null ? null : PDAnnotation.createAnnotation(a.dict).getNormalAppearanceStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** The normal appearance's content stream, or null when there is none. */
    private static String appearanceOf(PdfEngine.Obj a) {
        try {
            PDAppearanceStream ap = normalOf(a);
            return ap == null ? null : new String(ap.getContentStream().toByteArray(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return null;
        }
    }

    /** The content stream that setVertorData / setStampAP gave; null for a stamp that shows a picture. */
    @Implementation
    protected String nativeAnnotGetSrcStampAP(long h) {
        PdfEngine.Obj a = annot(h);
        String content = appearanceOf(a);
        if (content == null || normalOf(a).getResources() != null
                && normalOf(a).getResources().getXObjectNames().iterator().hasNext()) {
            return null;
        }
        return content.replaceFirst("^/\\S+ gs\n", "");
    }

    // ---- pen eraser on a vector stamp: each painted path is one pen stroke

    /** Vector data with strokes erased, written into the appearance by nativeAnnotUpdatePenPoint. */
    private static final java.util.Map<COSDictionary, java.util.List<Object>> ERASED =
            new java.util.WeakHashMap<COSDictionary, java.util.List<Object>>();
    private static final java.util.List<String> PATH_OPS = java.util.Arrays.asList("m", "l", "c", "v", "y", "re", "h");
    private static final java.util.List<String> PAINT_OPS = java.util.Arrays.asList("S", "s", "f", "F", "f*", "B", "B*", "b", "b*");

    /**
     * Erases the strokes that pass within r of the user-space point (cx, cy): 0 when some are erased
     * and some are left, -1 when none is left (or the stamp has no vector strokes), 1 when none is near.
     */
    @Implementation
    protected int nativeAnnotDeletePenNearPoint(long h, float cx, float cy, int r) {
        PdfEngine.Obj a = annot(h);
        float[] rect = a == null ? null : PdfEngine.rectOf(a.dict);
        String content = appearanceOf(a);
        if (content == null) {
            return -1;
        }
        synchronized (a.doc) {
            try {
                PDRectangle bbox = normalOf(a).getBBox();
                float sx = bbox.getWidth() / Math.abs(rect[2] - rect[0]);
                float sy = bbox.getHeight() / Math.abs(rect[3] - rect[1]);
                float x = (cx - Math.min(rect[0], rect[2])) * sx;
                float y = (cy - Math.min(rect[1], rect[3])) * sy;
                java.util.List<Object> tokens = ERASED.containsKey(a.dict) ? ERASED.get(a.dict)
                        : new org.apache.pdfbox.pdfparser.PDFStreamParser(content.getBytes(StandardCharsets.ISO_8859_1)).parse();
                java.util.List<Object> kept = new java.util.ArrayList<Object>();
                java.util.List<Float> path = new java.util.ArrayList<Float>();
                int start = -1;
                int left = 0;
                boolean erased = false;
                for (int i = 0, from = 0; i < tokens.size(); i++) {
                    if (!(tokens.get(i) instanceof org.apache.pdfbox.contentstream.operator.Operator)) {
                        continue;
                    }
                    String op = ((org.apache.pdfbox.contentstream.operator.Operator) tokens.get(i)).getName();
                    if (PATH_OPS.contains(op) && start < 0) {
                        start = kept.size();
                    }
                    if (PATH_OPS.contains(op)) {
                        for (Object t : tokens.subList(from, i)) {
                            path.add(((org.apache.pdfbox.cos.COSNumber) t).floatValue());
                        }
                        if ("re".equals(op)) { // x y w h: its corners
                            int n = path.size();
                            float[] q = {path.get(n - 4), path.get(n - 3), path.get(n - 2), path.get(n - 1)};
                            path.subList(n - 4, n).clear();
                            path.addAll(java.util.Arrays.asList(q[0], q[1], q[0] + q[2], q[1], q[0] + q[2], q[1] + q[3], q[0], q[1] + q[3], q[0], q[1]));
                        }
                    }
                    kept.addAll(tokens.subList(from, i + 1));
                    from = i + 1;
                    if (PAINT_OPS.contains(op) && start >= 0 && near(path, x, y, r * Math.max(sx, sy), !"S".equalsIgnoreCase(op))) {
                        kept.subList(start, kept.size()).clear();
                        erased = true;
                    } else if (PAINT_OPS.contains(op) && start >= 0) {
                        left++;
                    }
                    if (PAINT_OPS.contains(op) || "n".equals(op)) {
                        path.clear();
                        start = -1;
                    }
                }
                if (erased) {
                    ERASED.put(a.dict, kept);
                }
                return left == 0 ? -1 : erased ? 0 : 1;
            } catch (IOException | RuntimeException e) {
                return -1;
            }
        }
    }

    /** Whether a segment between successive points of the path comes within r of (x, y), or a filled path holds it. */
    private static boolean near(java.util.List<Float> p, float x, float y, float r, boolean filled) {
        boolean inside = false;
        for (int i = 0, j = p.size() - 2; filled && i + 1 < p.size(); j = i, i += 2) {
            if ((p.get(i + 1) > y) != (p.get(j + 1) > y)
                    && x < (p.get(j) - p.get(i)) * (y - p.get(i + 1)) / (p.get(j + 1) - p.get(i + 1)) + p.get(i)) {
                inside = !inside;
            }
        }
        if (inside) {
            return true;
        }
        for (int i = 0; i + 1 < p.size(); i += 2) {
            float x1 = p.get(i), y1 = p.get(i + 1);
            float x2 = i + 3 < p.size() ? p.get(i + 2) : x1, y2 = i + 3 < p.size() ? p.get(i + 3) : y1;
            float len = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
            float t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - x1) * (x2 - x1) + (y - y1) * (y2 - y1)) / len));
            if (Math.hypot(x - x1 - t * (x2 - x1), y - y1 - t * (y2 - y1)) <= r) {
                return true;
            }
        }
        return false;
    }

    /** Writes the strokes left by nativeAnnotDeletePenNearPoint into the appearance. */
    @Implementation
    protected long nativeAnnotUpdatePenPoint(long h) {
        PdfEngine.Obj a = annot(h);
        java.util.List<Object> kept = a == null ? null : ERASED.remove(a.dict);
        if (kept == null) {
            return -1;
        }
        synchronized (a.doc) {
            COSStream stream = normalOf(a).getCOSObject();
            try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
                new org.apache.pdfbox.pdfwriter.ContentStreamWriter(out).writeTokens(kept);
            } catch (IOException e) {
                return -1;
            }
        }
        return changed(a);
    }

    // ---- free text font, rotation, ink, line and sound

    private static final COSName ROTATE = COSName.getPDFName("Rotate");

    /** Font size and colour live in the default appearance string "/Helv size Tf r g b rg". */
    private static float[] fontOf(PdfEngine.Obj a) {
        float[] font = {12, 0, 0, 0};
        String da = a == null ? null : a.dict.getString(COSName.DA);
        if (da != null) {
            String[] t = da.trim().split("\\s+");
            for (int i = 0; i < t.length; i++) {
                try {
                    if ("Tf".equals(t[i]) && i >= 1) {
                        font[0] = Float.parseFloat(t[i - 1]);
                    } else if ("rg".equals(t[i]) && i >= 3) {
                        font[1] = Float.parseFloat(t[i - 3]);
                        font[2] = Float.parseFloat(t[i - 2]);
                        font[3] = Float.parseFloat(t[i - 1]);
                    }
                } catch (NumberFormatException ignored) {
                    // a malformed operand keeps the default
                }
            }
        }
        return font;
    }

    private static long setFont(long h, float[] font) {
        PdfEngine.Obj a = annot(h);
        if (a == null) {
            return -1;
        }
        a.dict.setString(COSName.DA, "/Helv " + font[0] + " Tf " + font[1] + " " + font[2] + " " + font[3] + " rg");
        return changed(a);
    }

    @Implementation
    protected long nativeAnnotSetFontColor(long h, float r, float g, float b) {
        float[] font = fontOf(annot(h));
        return setFont(h, new float[]{font[0], r, g, b});
    }

    @Implementation
    protected long nativeAnnotSetFontSize(long h, float size) {
        float[] font = fontOf(annot(h));
        return setFont(h, new float[]{size, font[1], font[2], font[3]});
    }

    /** An opaque Android colour int. */
    @Implementation
    protected int nativeAnnotGetFontColor(long h) {
        float[] font = fontOf(annot(h));
        return 0xff000000 | (Math.round(font[1] * 255) << 16) | (Math.round(font[2] * 255) << 8) | Math.round(font[3] * 255);
    }

    @Implementation
    protected float nativeAnnotGetFontSize(long h) {
        return fontOf(annot(h))[0];
    }

    private static final COSName LINE_FEED = COSName.getPDFName("LineFeed");
    private static final COSName EDIT_TEXT = COSName.getPDFName("EditText");

    /** Whether the note's text stands open for editing, kept with the annotation. */
    @Implementation
    protected long nativeAnnotEditTextSetStatus(long h, boolean editable) {
        PdfEngine.Obj a = annot(h);
        if (a == null) {
            return -1;
        }
        a.dict.setBoolean(EDIT_TEXT, editable);
        return changed(a);
    }

    /** Non-zero: the note's lines wrap at the page's right edge when its appearance is made (fitFreeText). */
    @Implementation
    protected long nativeAnnotSetFreeTextLineFeed(long h, int percent) {
        PdfEngine.Obj a = annot(h);
        if (a == null) {
            return -1;
        }
        a.dict.setInt(LINE_FEED, percent);
        return changed(a);
    }

    @Implementation
    protected long nativeAnnotSetRotation(long h, long rotation) {
        PdfEngine.Obj a = annot(h);
        if (a == null) {
            return -1;
        }
        a.dict.setInt(ROTATE, (int) rotation);
        return changed(a);
    }

    @Implementation
    protected long nativeAnnotGetRotation(long h) {
        PdfEngine.Obj a = annot(h);
        return a == null ? 0 : a.dict.getInt(ROTATE, 0);
    }

    /** /InkList: one array of x, y pairs per stroke; the rect is the strokes' bounds. */
    @Implementation
    protected long nativeAnnotSetInkList(long h, float[][] strokes, int[] pointCounts, int count) {
        PdfEngine.Obj a = annot(h);
        if (a == null || strokes == null || pointCounts == null) {
            return -1;
        }
        COSArray ink = new COSArray();
        float[] r = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < count; i++) {
            COSArray stroke = new COSArray();
            for (int j = 0; j < pointCounts[i] * 2; j += 2) {
                stroke.add(new COSFloat(strokes[i][j]));
                stroke.add(new COSFloat(strokes[i][j + 1]));
                r[0] = Math.min(r[0], strokes[i][j]);
                r[1] = Math.min(r[1], strokes[i][j + 1]);
                r[2] = Math.max(r[2], strokes[i][j]);
                r[3] = Math.max(r[3], strokes[i][j + 1]);
            }
            ink.add(stroke);
        }
        a.dict.setItem(COSName.INKLIST, ink);
        if (count > 0) {
            nativeAnnotSetRect(h, r);
        }
        return changed(a);
    }

    /** /L of a line annotation; the rect is the line's bounds. */
    @Implementation
    protected long nativeAnnotSetAnnotLine(long h, float x1, float y1, float x2, float y2) {
        PdfEngine.Obj a = annot(h);
        if (a == null) {
            return -1;
        }
        COSArray l = new COSArray();
        for (float v : new float[]{x1, y1, x2, y2}) {
            l.add(new COSFloat(v));
        }
        a.dict.setItem(COSName.L, l);
        nativeAnnotSetRect(h, new float[]{x1, y1, x2, y2});
        return changed(a);
    }

    @Implementation
    protected long nativeAnnotGetAnnotLine(long h, float[] points) {
        PdfEngine.Obj a = annot(h);
        COSArray l = a == null ? null : a.dict.getCOSArray(COSName.L);
        if (l == null || l.size() < 4 || points == null || points.length < 4) {
            return -1;
        }
        System.arraycopy(l.toFloatArray(), 0, points, 0, 4);
        return 0;
    }

    /** /LE: line endings in SPAnnotation.LineStyle order. */
    @Implementation
    protected long nativeAnnotSetAnnotLineStyle(long h, long start, long end) {
        PdfEngine.Obj a = annot(h);
        SPAnnotation.LineStyle[] styles = SPAnnotation.LineStyle.values();
        if (a == null || start < 0 || end < 0 || start >= styles.length || end >= styles.length) {
            return -1;
        }
        COSArray le = new COSArray();
        le.add(COSName.getPDFName(styles[(int) start].name().substring(3)));
        le.add(COSName.getPDFName(styles[(int) end].name().substring(3)));
        a.dict.setItem(COSName.LE, le);
        return changed(a);
    }

    private static final COSName SOUND = COSName.getPDFName("Sound");

    /** A sound stream of raw signed samples with its rate /R, channels /C and bits /B. */
    @Implementation
    protected long nativeAnnotSetSound(long h, byte[] data, int rate, int channels, int bits) {
        PdfEngine.Obj a = annot(h);
        if (a == null || data == null) {
            return -1;
        }
        COSStream sound = a.doc.pd.getDocument().createCOSStream();
        sound.setItem(COSName.TYPE, SOUND);
        sound.setInt(COSName.R, rate);
        sound.setInt(COSName.C, channels);
        sound.setInt(COSName.B, bits);
        sound.setName(COSName.E, "Signed");
        try (OutputStream out = sound.createOutputStream()) {
            out.write(data);
        } catch (IOException e) {
            return -1;
        }
        a.dict.setItem(SOUND, sound);
        return changed(a);
    }

    private static COSStream soundOf(long h) {
        PdfEngine.Obj a = annot(h);
        return a == null ? null : a.dict.getCOSStream(SOUND);
    }

    @Implementation
    protected byte[] nativeAnnotGetSound(long h) {
        COSStream sound = soundOf(h);
        if (sound == null) {
            return null;
        }
        try (java.io.InputStream in = sound.createInputStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected long nativeAnnotGetSoundRate(long h) {
        COSStream sound = soundOf(h);
        return sound == null ? 0 : sound.getInt(COSName.R, 0);
    }

    @Implementation
    protected long nativeAnnotGetSoundChannels(long h) {
        COSStream sound = soundOf(h);
        return sound == null ? 0 : sound.getInt(COSName.C, 1);
    }

    @Implementation
    protected long nativeAnnotGetSoundBitspersample(long h) {
        COSStream sound = soundOf(h);
        return sound == null ? 0 : sound.getInt(COSName.B, 8);
    }

    // ---- image appearance and KG seal data

    private static final COSName KG_SEAL = COSName.getPDFName("KGSeal");
    private static final COSName KG_CHILDREN = COSName.getPDFName("KGChildren");
    private static final COSName KG_PARENT = COSName.getPDFName("KGParent");

    /** The image file (JPEG or PNG) drawn over the annotation's rectangle as its normal appearance. */
    @Implementation
    protected long nativeAnnotSetImageAppearance(long docHandle, long h, int apType, int imgType, String path) {
        PdfEngine.Obj a = annot(h);
        if (a == null || path == null || !new java.io.File(path).isFile()) {
            return -1;
        }
        synchronized (a.doc) {
            try {
                PDDocument pd = a.doc.pd;
                org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject image =
                        org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject.createFromFileByContent(new java.io.File(path), pd);
                float[] r = PdfEngine.rectOf(a.dict);
                float w = Math.abs(r[2] - r[0]);
                float hgt = Math.abs(r[3] - r[1]);
                PDAppearanceStream ap = new PDAppearanceStream(pd);
                ap.setBBox(new PDRectangle(0, 0, w, hgt));
                PDResources res = new PDResources();
                COSName name = res.add(image);
                ap.setResources(res);
                OutputStream out = ap.getContentStream().createOutputStream();
                out.write((blend(a, res) + String.format(java.util.Locale.ROOT, "q %.3f 0 0 %.3f 0 0 cm /%s Do Q", w, hgt, name.getName()))
                        .getBytes(StandardCharsets.US_ASCII));
                out.close();
                PDAppearanceDictionary apd = new PDAppearanceDictionary();
                apd.setNormalAppearance(ap);
                a.dict.setItem(COSName.AP, apd);
                return changed(a);
            } catch (IOException e) {
                return -1;
            }
        }
    }

    /** The same image appearance, for an image file given with its own width and height (imported stamps). */
    @Implementation
    protected long nativeAnnotSetImageAppearanceFromHandleV2(long docHandle, long h, int imgType, String path,
                                                             float w, float hgt) {
        return nativeAnnotSetImageAppearance(docHandle, h, 0, imgType, path);
    }

    /**
     * The annotation as drawn by its appearance, written as a JPEG on white: at the pixel size of the
     * image it shows, or one pixel per point when it shows none; that size goes to size[0], size[1].
     */
    @Implementation
    protected long nativeAnnotSaveToJPGBySrcWithSize(long h, String path, float[] size) {
        PdfEngine.Obj a = annot(h);
        float[] r = a == null ? null : PdfEngine.rectOf(a.dict);
        if (r == null || path == null) {
            return -1;
        }
        synchronized (a.doc) {
            try (PDDocument one = new PDDocument()) {
                PDRectangle box = new PDRectangle(Math.min(r[0], r[2]), Math.min(r[1], r[3]),
                        Math.abs(r[2] - r[0]), Math.abs(r[3] - r[1]));
                float scale = 1;
                PDAppearanceStream ap = PDAnnotation.createAnnotation(a.dict).getNormalAppearanceStream();
                if (ap != null && ap.getResources() != null) {
                    for (COSName name : ap.getResources().getXObjectNames()) {
                        if (ap.getResources().getXObject(name) instanceof org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject) {
                            scale = ap.getResources().getXObject(name).getCOSObject().getInt(COSName.WIDTH) / box.getWidth();
                        }
                    }
                }
                PDPage page = new PDPage(box);
                COSDictionary copy = new COSDictionary(a.dict);
                copy.removeItem(COSName.P);
                COSArray annots = new COSArray();
                annots.add(copy);
                page.getCOSObject().setItem(COSName.ANNOTS, annots);
                one.addPage(page);
                java.awt.image.BufferedImage img = new org.apache.pdfbox.rendering.PDFRenderer(one)
                        .renderImage(0, scale, org.apache.pdfbox.rendering.ImageType.RGB);
                if (!javax.imageio.ImageIO.write(img, "jpg", new java.io.File(path))) {
                    return -1;
                }
                if (size != null && size.length >= 2) {
                    size[0] = img.getWidth();
                    size[1] = img.getHeight();
                }
                return 0;
            } catch (IOException e) {
                return -1;
            }
        }
    }

    private static COSDictionary kgSeal(PdfEngine.Obj a) {
        COSDictionary seal = a.dict.getCOSDictionary(KG_SEAL);
        if (seal == null) {
            seal = new COSDictionary();
            a.dict.setItem(KG_SEAL, seal);
        }
        return seal;
    }

    /** Marks the annotation as an electronic seal (subtype GoldGrid:AddSeal). */
    @Implementation
    protected long nativeAnnotSetKGSealTag(long h, long docHandle) {
        PdfEngine.Obj a = annot(h);
        if (a == null) {
            return -1;
        }
        a.dict.setName(COSName.SUBTYPE, "GoldGrid:AddSeal");
        return changed(a);
    }

    @Implementation
    protected long nativeAnnotInsertKGSeal(long h, long docHandle, String sealID, byte[] cert, byte[] sign,
                                           String hashValue, String newHash, int kgFlags, int subVersion) {
        PdfEngine.Obj a = annot(h);
        if (a == null) {
            return -1;
        }
        COSDictionary seal = kgSeal(a);
        seal.setString("SealID", sealID);
        if (cert != null) {
            seal.setItem("Cert", new org.apache.pdfbox.cos.COSString(cert));
        }
        if (sign != null) {
            seal.setItem("Sign", new org.apache.pdfbox.cos.COSString(sign));
        }
        seal.setString("Hash", hashValue);
        seal.setString("NewHash", newHash);
        seal.setInt("KGFlags", kgFlags);
        seal.setInt("SubVersion", subVersion);
        return changed(a);
    }

    private static COSDictionary sealOf(long h) {
        PdfEngine.Obj a = annot(h);
        return a == null ? null : a.dict.getCOSDictionary(KG_SEAL);
    }

    private static byte[] sealBytes(long h, String key) {
        COSDictionary seal = sealOf(h);
        org.apache.pdfbox.cos.COSBase v = seal == null ? null : seal.getDictionaryObject(key);
        return v instanceof org.apache.pdfbox.cos.COSString ? ((org.apache.pdfbox.cos.COSString) v).getBytes() : null;
    }

    @Implementation
    protected byte[] nativeAnnotGetCertContext(long h) {
        return sealBytes(h, "Cert");
    }

    @Implementation
    protected byte[] nativeAnnotGetCertSignMsg(long h) {
        return sealBytes(h, "Sign");
    }

    @Implementation
    protected int nativeAnnotGetKGSealKGFlags(long h) {
        COSDictionary seal = sealOf(h);
        return seal == null ? -1 : seal.getInt("KGFlags", -1);
    }

    @Implementation
    protected String nativeAnnotGetKGSealNewHash(long h) {
        COSDictionary seal = sealOf(h);
        return seal == null ? null : seal.getString("NewHash");
    }

    @Implementation
    protected int nativeAnnotGetKGSealSubVersion(long h) {
        COSDictionary seal = sealOf(h);
        return seal == null ? -1 : seal.getInt("SubVersion", -1);
    }

    @Implementation
    protected long nativeAnnotSetESType(long h, long docHandle, String type) {
        PdfEngine.Obj a = annot(h);
        if (a == null) {
            return -1;
        }
        kgSeal(a).setString("ESType", type);
        return changed(a);
    }

    @Implementation
    protected String nativeAnnotGetESType(long h) {
        COSDictionary seal = sealOf(h);
        return seal == null ? null : seal.getString("ESType");
    }

    /** "3" the right half of a straddle seal, "2" the left half. */
    @Implementation
    protected long nativeAnnotSetStraddleType(long h, long docHandle, String type) {
        PdfEngine.Obj a = annot(h);
        if (a == null) {
            return -1;
        }
        kgSeal(a).setString("StraddleType", type);
        return changed(a);
    }

    /** Makes the seal the composite of a straddle or series seal: its pieces are listed in it. */
    @Implementation
    protected long nativeAnnotAddChildList(long h, long docHandle) {
        PdfEngine.Obj a = annot(h);
        if (a == null) {
            return -1;
        }
        if (kgSeal(a).getCOSArray(KG_CHILDREN) == null) {
            kgSeal(a).setItem(KG_CHILDREN, new COSArray());
        }
        return changed(a);
    }

    @Implementation
    protected long nativeAnnotAddParent(long h, long pageHandle, long docHandle, long parentHandle) {
        PdfEngine.Obj a = annot(h);
        PdfEngine.Obj parent = annot(parentHandle);
        if (a == null || parent == null) {
            return -1;
        }
        COSArray children = kgSeal(parent).getCOSArray(KG_CHILDREN);
        if (children == null) {
            return -1;
        }
        children.add(a.dict);
        kgSeal(a).setItem(KG_PARENT, parent.dict);
        changed(parent);
        return changed(a);
    }

    /** The field of a widget (a signature field's picture), 0 for other annotations. */
    @Implementation
    protected long nativeAnnotGetField(long h) {
        PdfEngine.Obj a = annot(h);
        for (org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField f : a == null
                ? new java.util.ArrayList<org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField>() : ShadowSPFields.terminals(a.doc.pd)) {
            for (org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget w : f.getWidgets()) {
                if (w.getCOSObject() == a.dict) {
                    return PdfEngine.handleOf(a.doc, f.getCOSObject(), "field");
                }
            }
        }
        return 0;
    }

    static final COSName RED_CROSS = COSName.getPDFName("KGRedCross");

    /** Whether a failed verification of the field's signature crosses out its picture in red. */
    @Implementation
    protected long nativeAnnotIsShowRedCross(long docHandle, long h, String image, int show, int pageIndex) {
        PdfEngine.Obj a = annot(h);
        if (a == null) {
            return -1;
        }
        a.dict.setBoolean(RED_CROSS, show != 0);
        return changed(a);
    }

    /** A red cross over the normal appearance of a widget marked by nativeAnnotIsShowRedCross. */
    static void crossOut(PdfEngine.Obj field) throws IOException {
        PDAppearanceStream ap = field.dict.getBoolean(RED_CROSS, false)
                ? PDAnnotation.createAnnotation(field.dict).getNormalAppearanceStream() : null;
        if (ap == null) {
            return;
        }
        byte[] old;
        try (java.io.InputStream in = ap.getCOSObject().createInputStream()) {
            old = in.readAllBytes();
        }
        PDRectangle b = ap.getBBox();
        try (OutputStream out = ap.getCOSObject().createOutputStream(COSName.FLATE_DECODE)) {
            out.write(old);
            out.write(String.format(java.util.Locale.ROOT, "\nq 1 0 0 RG 3 w %.2f %.2f m %.2f %.2f l %.2f %.2f m %.2f %.2f l S Q\n",
                    b.getLowerLeftX(), b.getLowerLeftY(), b.getUpperRightX(), b.getUpperRightY(), b.getLowerLeftX(),
                    b.getUpperRightY(), b.getUpperRightX(), b.getLowerLeftY()).getBytes(StandardCharsets.US_ASCII));
        }
        field.doc.modified = true;
    }

    /** Shows or hides a seal: the Hidden flag (2) of the annotation. */
    @Implementation
    protected long nativeAnnotSetKGSealState(long h, long pageHandle, long docHandle, boolean show) {
        PdfEngine.Obj a = annot(h);
        if (a == null) {
            return -1;
        }
        int flags = a.dict.getInt(COSName.F, 0);
        a.dict.setInt(COSName.F, show ? flags & ~2 : flags | 2);
        return changed(a);
    }

    // ---- verifications with BouncyCastle: 0 when the signature holds, -1 when not

    /**
     * An SES_Signature (GB/T 38540) with the given certificate (or its own when none is given); its
     * data hash must be the SM3 of the document hash kept with the seal, when the annotation keeps one.
     */
    @Implementation
    protected long nativeAnnotGBGMVerify(long h, byte[] cert, byte[] data) {
        COSDictionary seal = sealOf(h);
        String hash = seal == null ? null : seal.getString("Hash");
        try {
            org.bouncycastle.asn1.ASN1Sequence ses = org.bouncycastle.asn1.ASN1Sequence.getInstance(data);
            byte[] tbsHash = org.bouncycastle.asn1.DERBitString.getInstance(
                    org.bouncycastle.asn1.ASN1Sequence.getInstance(ses.getObjectAt(0)).getObjectAt(3)).getBytes();
            if (hash != null && !hash.isEmpty()) {
                org.bouncycastle.crypto.digests.SM3Digest sm3 = new org.bouncycastle.crypto.digests.SM3Digest();
                byte[] b = hash.getBytes(StandardCharsets.UTF_8);
                sm3.update(b, 0, b.length);
                tbsHash = new byte[32];
                sm3.doFinal(tbsHash, 0);
            }
            return ShadowSPSignature.verifySes(ses, cert, tbsHash,
                    new org.bouncycastle.cert.X509CertificateHolder[1]) ? 0 : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** SM3withSM2 of origData (signature DER or r||s). */
    @Implementation
    protected long nativeAnnotSM2Verify(long h, byte[] cert, byte[] signedData, byte[] origData) {
        return cert != null && signedData != null && origData != null
                && ShadowSPSignature.sm2Verify(cert, signedData, origData) ? 0 : -1;
    }

    /** PKCS#1 v1.5 of origData: the digest named in the signature's DigestInfo. */
    @Implementation
    protected long nativeAnnotRSAVerify(long h, byte[] cert, byte[] signedData, byte[] origData) {
        try {
            java.security.PublicKey key = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter()
                    .setProvider(ShadowSPSignature.BC).getCertificate(new org.bouncycastle.cert.X509CertificateHolder(cert)).getPublicKey();
            javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding", ShadowSPSignature.BC);
            rsa.init(javax.crypto.Cipher.DECRYPT_MODE, key);
            org.bouncycastle.asn1.x509.DigestInfo info = org.bouncycastle.asn1.x509.DigestInfo.getInstance(rsa.doFinal(signedData));
            byte[] digest = java.security.MessageDigest.getInstance(info.getAlgorithmId().getAlgorithm().getId(),
                    ShadowSPSignature.BC).digest(origData);
            return java.security.MessageDigest.isEqual(digest, info.getDigest()) ? 0 : -1;
        } catch (IOException | java.security.GeneralSecurityException | RuntimeException e) {
            return -1;
        }
    }

    /** A PKCS#7 SignedData holding its content, signed with the given certificate. */
    @Implementation
    protected long nativeAnnotRSAP7Verify(long h, byte[] cert, byte[] signedData) {
        try {
            return ShadowSPSignature.verifyP7(new org.bouncycastle.cms.CMSSignedData(signedData), cert,
                    new org.bouncycastle.cert.X509CertificateHolder[1]) ? 0 : -1;
        } catch (org.bouncycastle.cms.CMSException | RuntimeException e) {
            return -1;
        }
    }

    /** 1 for an RSA key, 2 for an SM2 key (EC on sm2p256v1), 0 otherwise. */
    @Implementation
    protected long nativeAnnotAlgorithmType(byte[] cert) {
        try {
            org.bouncycastle.asn1.x509.AlgorithmIdentifier key = new org.bouncycastle.cert.X509CertificateHolder(cert)
                    .getSubjectPublicKeyInfo().getAlgorithm();
            if (org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.rsaEncryption.equals(key.getAlgorithm())) {
                return 1;
            }
            return org.bouncycastle.asn1.x9.X9ObjectIdentifiers.id_ecPublicKey.equals(key.getAlgorithm())
                    && org.bouncycastle.asn1.gm.GMObjectIdentifiers.sm2p256v1.equals(key.getParameters()) ? 2 : 0;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }
}
