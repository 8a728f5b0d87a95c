// Stand-in for the PDF engine natives of SPPage (libistylepdfengine, not served): Robolectric shadow working on Apache PDFBox.
package com.sydanor.pdf.core;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

@Implements(value = SPPage.class, isInAndroidSdk = false)
public class ShadowSPPage {

    /** Subtype names in SPAnnotSubtype order (the type codes). */
    static final String[] SUBTYPES = {"Text", "Link", "FreeText", "Line", "Square", "Circle", "Polygon",
            "PolyLine", "Highlight", "Underline", "Squiggly", "StrikeOut", "Stamp", "Caret", "Ink", "Popup",
            "FileAttachment", "Sound", "Movie", "Widget", "Screen", "PrinterMark", "TrapNet", "Watermark", "3D",
            "Unknown"};

    private static PDPage pdPage(long pageHandle) {
        PdfEngine.Page p = PdfEngine.page(pageHandle);
        if (p == null || p.doc.pd == null || p.index >= p.doc.pd.getNumberOfPages()) {
            return null;
        }
        return p.doc.pd.getPage(p.index);
    }

    @Implementation
    protected long nativePageLoad(long docHandle, long index) {
        PdfEngine.Doc d = PdfEngine.doc(docHandle);
        if (d == null || d.pd == null || index < 0 || index >= d.pd.getNumberOfPages()) {
            return 0;
        }
        return PdfEngine.register(new PdfEngine.Page(d, (int) index));
    }

    @Implementation
    protected long nativePageFree(long pageHandle) {
        if (PdfEngine.page(pageHandle) == null) {
            return -1;
        }
        PdfEngine.release(pageHandle);
        return 0;
    }

    @Implementation
    protected long nativePageBounds(long pageHandle, long type, float[] result) {
        PdfEngine.Page p = PdfEngine.page(pageHandle);
        return p == null ? -1 : PdfEngine.bounds(p.doc.pd, p.index, type, result);
    }

    @Implementation
    protected long nativePageRotation(long pageHandle) {
        PDPage page = pdPage(pageHandle);
        return page == null ? 0 : PdfEngine.rotation(page);
    }

    /** dir 1: page (user) space to device pixels at scale px/pt; dir 0: back. */
    @Implementation
    protected long nativePageTransformDevPt(long pageHandle, float scale, long startX, int dir, float[] pt) {
        PDPage page = pdPage(pageHandle);
        if (page == null || pt == null || scale == 0) {
            return -1;
        }
        PdfEngine.transformDev(page, scale, dir == 1, pt);
        return 0;
    }

    /** The engine's page space is user space. */
    @Implementation
    protected long nativePageTransformUser(long pageHandle, int dir, float[] rect) {
        return pdPage(pageHandle) == null ? -1 : 0;
    }

    @Implementation
    protected long nativePageTransformUserPt(long pageHandle, int dir, float[] pt) {
        return pdPage(pageHandle) == null ? -1 : 0;
    }

    /** Makes this page the one the document's next search runs on. */
    @Implementation
    protected long nativePageLoadText(long pageHandle) {
        PdfEngine.Page p = PdfEngine.page(pageHandle);
        if (p == null) {
            return 0;
        }
        p.doc.textPage = p.index;
        return pageHandle;
    }

    /** Collects the matches on the current text page; the cursor stands before the first. */
    @Implementation
    protected long nativePageSearchFirst(long docHandle, long textHandle, String text, boolean wholeWords,
                                         boolean caseSensitive) {
        PdfEngine.Doc d = PdfEngine.doc(docHandle);
        if (d == null || d.pd == null || d.textPage < 0 || d.textPage >= d.pd.getNumberOfPages()) {
            return -1;
        }
        synchronized (d) {
            try {
                d.hits = PdfEngine.search(d.pd, d.textPage, text, wholeWords, caseSensitive);
            } catch (IOException e) {
                d.hits.clear();
            }
            d.hitCursor = -1;
            return d.hits.isEmpty() ? -1 : 0;
        }
    }

    @Implementation
    protected long nativePageSearchNext(long docHandle) {
        PdfEngine.Doc d = PdfEngine.doc(docHandle);
        if (d == null || d.hitCursor >= d.hits.size()) {
            return -1;
        }
        d.hitCursor++;
        return d.hitCursor < d.hits.size() ? 0 : -1;
    }

    @Implementation
    protected long nativePageSearchResultRect(long docHandle, long pageHandle, long textHandle, float[] rect) {
        PdfEngine.Doc d = PdfEngine.doc(docHandle);
        if (d == null || d.hitCursor < 0 || d.hitCursor >= d.hits.size()) {
            return -1;
        }
        PdfEngine.copyRect(d.hits.get(d.hitCursor), rect);
        return 0;
    }

    @Implementation
    protected long nativePageLoadAnnots(long pageHandle) {
        PdfEngine.Page p = PdfEngine.page(pageHandle);
        PDPage page = pdPage(pageHandle);
        if (page == null) {
            return 0;
        }
        COSArray annots = PdfEngine.annots(page, false);
        for (int i = 0; annots != null && i < annots.size(); i++) {
            COSBase b = PdfEngine.deref(annots.get(i));
            if (b instanceof COSDictionary) {
                return PdfEngine.handleOf(p.doc, (COSDictionary) b, "annot");
            }
        }
        return 0;
    }

    @Implementation
    protected long nativePageIsOverlapAnnot(long pageHandle, float x, float y) {
        return hit(pageHandle, x, y, false);
    }

    @Implementation
    protected long nativePageIsOverlapStampAnnot(long pageHandle, float x, float y) {
        return hit(pageHandle, x, y, true);
    }

    /** The topmost visible annotation (not a popup, link or form widget) under the user-space point. */
    private static long hit(long pageHandle, float x, float y, boolean stampOnly) {
        PdfEngine.Page p = PdfEngine.page(pageHandle);
        PDPage page = pdPage(pageHandle);
        if (page == null) {
            return 0;
        }
        COSArray annots = PdfEngine.annots(page, false);
        for (int i = annots == null ? -1 : annots.size() - 1; i >= 0; i--) {
            COSBase b = PdfEngine.deref(annots.get(i));
            if (!(b instanceof COSDictionary)) {
                continue;
            }
            COSDictionary a = (COSDictionary) b;
            String subtype = a.getNameAsString(COSName.SUBTYPE);
            if ("Popup".equals(subtype) || "Widget".equals(subtype) || "Link".equals(subtype)
                    || (stampOnly && !"Stamp".equals(subtype)) || (a.getInt(COSName.F, 0) & 3) != 0) {
                continue;
            }
            if (PdfEngine.contains(PdfEngine.rectOf(a), x, y)) {
                return PdfEngine.handleOf(p.doc, a, "annot");
            }
        }
        return 0;
    }

    /** A new annotation of the type code, at the end of the page's list, printable. */
    @Implementation
    protected long nativePageAddAnnotation(long pageHandle, long type) {
        PdfEngine.Page p = PdfEngine.page(pageHandle);
        PDPage page = pdPage(pageHandle);
        if (page == null || type < 0 || type >= SUBTYPES.length) {
            return 0;
        }
        COSDictionary a = new COSDictionary();
        a.setItem(COSName.TYPE, COSName.ANNOT);
        a.setName(COSName.SUBTYPE, SUBTYPES[(int) type]);
        a.setItem(COSName.RECT, new COSArray(java.util.Arrays.asList(
                org.apache.pdfbox.cos.COSFloat.ZERO, org.apache.pdfbox.cos.COSFloat.ZERO,
                org.apache.pdfbox.cos.COSFloat.ZERO, org.apache.pdfbox.cos.COSFloat.ZERO)));
        a.setInt(COSName.F, 4);
        a.setItem(COSName.P, page.getCOSObject());
        a.setDate(COSName.M, Calendar.getInstance());
        synchronized (p.doc) {
            PdfEngine.annots(page, true).add(a);
            p.doc.modified = true;
        }
        return PdfEngine.handleOf(p.doc, a, "annot");
    }

    /** Puts the field's widget on this page; returns the widget as an annotation. */
    @Implementation
    protected long nativePageAddField(long pageHandle, long fieldHandle) {
        PdfEngine.Page p = PdfEngine.page(pageHandle);
        PDPage page = pdPage(pageHandle);
        PdfEngine.Obj f = PdfEngine.obj(fieldHandle, "field");
        if (page == null || f == null || f.doc != p.doc) {
            return 0;
        }
        PDTerminalField field = ShadowSPField.terminal(f);
        if (field == null) {
            return 0;
        }
        List<PDAnnotationWidget> widgets = field.getWidgets();
        PDAnnotationWidget widget = widgets.get(0);
        synchronized (p.doc) {
            widget.setPage(page);
            widget.setPrinted(true);
            COSArray annots = PdfEngine.annots(page, true);
            if (PdfEngine.indexIn(annots, widget.getCOSObject()) < 0) {
                annots.add(widget.getCOSObject());
            }
            p.doc.modified = true;
        }
        return PdfEngine.handleOf(p.doc, widget.getCOSObject(), "annot");
    }
}
