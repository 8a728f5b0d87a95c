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

@Implements(value = SPAnnotation.class, isInAndroidSdk = false)
public class ShadowSPAnnotation {
    private static final COSName ANNOT_ID = COSName.getPDFName("AnnotID");
    private static final COSName ANNOT_INFO = COSName.getPDFName("AnnotInfo");

    private static PdfEngine.Obj annot(long h) {
        return PdfEngine.obj(h, "annot");
    }

    private static String getString(long h, COSName key) {
        PdfEngine.Obj a = annot(h);
        return a == null ? null : a.dict.getString(key);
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

    @Implementation
    protected String nativeAnnotTitle(long h) {
        return getString(h, COSName.T);
    }

    @Implementation
    protected long nativeAnnotSetTitle(long h, String title) {
        return setString(h, COSName.T, title);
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
    protected String nativeAnnotSubject(long h) {
        return getString(h, COSName.SUBJ);
    }

    @Implementation
    protected long nativeAnnotSetSubject(long h, String subject) {
        return setString(h, COSName.SUBJ, subject);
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
    protected long nativeAnnotSetModifiedDate(long h, String date) {
        return setString(h, COSName.M, date);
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

    /** 0xRRGGBB, or 0 without a colour. */
    @Implementation
    protected long nativeAnnotColor(long h) {
        PdfEngine.Obj a = annot(h);
        COSArray c = a == null ? null : a.dict.getCOSArray(COSName.C);
        if (c == null || c.size() < 3) {
            return 0;
        }
        long v = 0;
        for (int i = 0; i < 3; i++) {
            v = (v << 8) | Math.round(255 * c.toFloatArray()[i]);
        }
        return v;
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

    @Implementation
    protected float nativeAnnotGetBorderWidth(long h) {
        PdfEngine.Obj a = annot(h);
        COSDictionary bs = a == null ? null : a.dict.getCOSDictionary(COSName.BS);
        return bs == null ? 1 : bs.getFloat(COSName.W, 1);
    }

    @Implementation
    protected long nativeAnnotSetTransparency(long h, float opacity) {
        PdfEngine.Obj a = annot(h);
        if (a == null) {
            return -1;
        }
        a.dict.setFloat(COSName.CA, opacity);
        return changed(a);
    }

    @Implementation
    protected float nativeAnnotGetTransparency(long h) {
        PdfEngine.Obj a = annot(h);
        return a == null ? 1 : a.dict.getFloat(COSName.CA, 1);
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
        synchronized (a.doc) {
            try {
                PDAnnotation.createAnnotation(a.dict).constructAppearances(a.doc.pd);
            } catch (IOException | RuntimeException e) {
                return -1;
            }
        }
        return changed(a);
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
            String prefix = "";
            String mode = a.dict.getNameAsString(COSName.BM);
            if (mode != null) {
                PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
                gs.getCOSObject().setName(COSName.BM, mode);
                prefix = "/" + res.add(gs).getName() + " gs\n";
            }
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
}
