/*
 * Wraps one page of a native document by holding the document handle and page index, and loads the
 * native page handle lazily. Most methods call load() first and then pass the handle to a native
 * routine, where a zero return means success. On failure, or when the page could not be loaded,
 * callers get null, an empty rect, zero or false. Annotations come back as SPAnnotation objects
 * tied to this page. After free() the handle is zero again, so a later load() loads the page anew.
 */
package com.sydanor.pdf.core;

import com.sydanor.pdf.core.kgsignature.cosobject.PdfObject;

import java.util.ArrayList;

public final class SPPage {
    private static final String LOG_TAG = "SPPage";
    /**
     * mNativePage is zero until load() succeeds and becomes zero again after free().
     */
    private long mNativeDoc;
    private long mNativePage;
    private long mPageIndex;
    /**
     * These text handles are used by search; freeText() hands both to native code and zeroes them
     * together.
     */
    private long mPageSheet;
    private long mPageText;

    public native long nativePageAddAnnotation(long j, long j2);

    public native long nativePageAddField(long j, long j2);

    public native long nativePageBounds(long j, long j2, float[] fArr);

    public native long nativePageFree(long j);

    public native long nativePageFreeText(long j, long j2, long j3);

    public native PdfObject nativePageGetObjectContents(long j);

    public native ArrayList<PdfObject> nativePageGetResObjectContents(long j);

    public native long nativePageIsOverlapAnnot(long j, float f, float f2);

    public native long nativePageIsOverlapStampAnnot(long j, float f, float f2);

    public native long nativePageLoad(long j, long j2);

    public native long nativePageLoadAnnots(long j);

    public native long nativePageLoadLinks(long j);

    public native long nativePageLoadText(long j);

    public native long nativePageRotation(long j);

    public native long nativePageSearchResultRect(long j, long j2, long j3, float[] fArr);

    public native long nativePageTransformDevPt(long j, float f, long j2, int i, float[] fArr);

    public native long nativePageTransformUser(long j, int i, float[] fArr);

    public native long nativePageTransformUserPt(long j, int i, float[] fArr);

    public native String nativePageId(long j);

    public native String nativePageObjNum(long j);

    public native long nativePageSearchFirst(long j, long j2, String str, boolean z, boolean z2);

    public native long nativePageSearchNext(long j);

    public native long nativePageSetId(long j, long j2, String str);

    /**
     * Only records the document and the index; no native page is loaded until a method calls
     * load().
     */
    public SPPage(long nativeDoc, long index) {
        this.mNativeDoc = nativeDoc;
        this.mPageIndex = index;
        this.mNativePage = 0;
    }

    public SPAnnotation addAnnotation(SPAnnotSubtype subtype) {
        // The subtype's ordinal is what reaches native code, so the order of SPAnnotSubtype's
        // constants must match what the engine expects.
        load();
        if (this.mNativePage != 0) {
            long annot = nativePageAddAnnotation(this.mNativePage, subtype.ordinal());
            if (annot != 0) {
                return new SPAnnotation(annot, this);
            }
        }
        return null;
    }

    /**
     * The field is attached through its native handle; a zero result means no annotation was
     * created, and null is returned.
     */
    public SPAnnotation addField(SPField field) {
        load();
        long annot = nativePageAddField(this.mNativePage, field.getHandle());
        if (annot != 0) {
            return new SPAnnotation(annot, this);
        }
        return null;
    }

    public SPAnnotation annotationFromPoint(float x, float y) {
        load();
        long annot = nativePageIsOverlapAnnot(this.mNativePage, x, y);
        if (annot != 0) {
            return new SPAnnotation(annot, this);
        }
        return null;
    }

    /**
     * Text handles are released before the page they belong to. Returns false both when the native
     * free fails and when no page was loaded, because retCode then stays -1.
     */
    public boolean free() {
        long retCode = -1;
        if (this.mNativePage != 0) {
            freeText();
            retCode = nativePageFree(this.mNativePage);
            this.mNativePage = 0;
        }
        return retCode == 0;
    }

    public void freeText() {
        if (this.mPageText != 0) {
            nativePageFreeText(this.mNativePage, this.mPageText, this.mPageSheet);
            this.mPageText = 0;
            this.mPageSheet = 0;
        }
    }

    /**
     * The box type is sent as its ordinal, and the four floats filled in become the rect's
     * coordinates. An unloaded page or a nonzero native result yields an empty SPRect rather than
     * null, so getWidth and getHeight then return the empty rect's size.
     */
    public SPRect getBounds(SPBoxEnum type) {
        load();
        if (this.mNativePage != 0) {
            float[] bbox = new float[4];
            if (nativePageBounds(this.mNativePage, type.ordinal(), bbox) == 0) {
                return new SPRect(bbox[0], bbox[1], bbox[2], bbox[3]);
            }
        }
        return new SPRect();
    }

    public long getDocumentHandle() {
        return this.mNativeDoc;
    }

    public float getHeight() {
        return getBounds(SPBoxEnum.CROP).height();
    }

    /**
     * The index is stored as a long for the native calls and narrowed to int here.
     */
    public int getIndex() {
        return (int) this.mPageIndex;
    }

    public long getPageHandle() {
        return this.mNativePage;
    }

    /**
     * These getters pass the current handle as it is and do not call load(), so on a page not yet
     * loaded they pass zero.
     */
    public String getPageId() {
        return nativePageId(this.mNativePage);
    }

    public PdfObject getPageObjectContents() {
        return nativePageGetObjectContents(this.mNativePage);
    }

    public String getPageObjectNum() {
        return nativePageObjNum(this.mNativePage);
    }

    public ArrayList<PdfObject> getResObjectContents() {
        return nativePageGetResObjectContents(this.mNativePage);
    }

    public long getRotation() {
        load();
        if (this.mNativePage != 0) {
            return nativePageRotation(this.mNativePage);
        }
        return 0;
    }

    public float getWidth() {
        return getBounds(SPBoxEnum.CROP).width();
    }

    public boolean isValid() {
        return this.mNativePage != 0;
    }

    /**
     * The native load runs only while the handle is zero, so a loaded page is not loaded twice and
     * a failed load is tried again on the next call.
     */
    public boolean load() {
        if (this.mNativePage == 0) {
            this.mNativePage = nativePageLoad(this.mNativeDoc, this.mPageIndex);
        }
        return this.mNativePage != 0;
    }

    public SPAnnotation loadAnnotation() {
        load();
        long annot = nativePageLoadAnnots(this.mNativePage);
        if (annot != 0) {
            return new SPAnnotation(annot, this);
        }
        return null;
    }

    public long loadLinks() {
        load();
        if (this.mNativePage != 0) {
            return nativePageLoadLinks(this.mNativePage);
        }
        return 0;
    }

    /**
     * Native text loading is requested only while mPageText is zero.
     */
    public void loadText() {
        load();
        if (this.mPageText == 0) {
            nativePageLoadText(this.mNativePage);
        }
    }

    /**
     * Search runs over the page's text handle, so the text is loaded first; the method returns
     * true only on a zero native result.
     */
    public boolean searchFirst(String txt, boolean wholeWords, boolean caseSensitive) {
        load();
        loadText();
        if (nativePageSearchFirst(this.mNativeDoc, this.mPageText, txt, wholeWords, caseSensitive) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Only the document handle is passed, so which search continues is decided by native state,
     * not by this object.
     */
    public boolean searchNext() {
        if (nativePageSearchNext(this.mNativeDoc) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads the current result's rectangle into four floats, and returns null rather than an empty
     * rect when the native call fails.
     */
    public SPRect searchResultRect() {
        float[] rect = new float[4];
        if (nativePageSearchResultRect(this.mNativeDoc, this.mNativePage, this.mPageText, rect) == 0) {
            return new SPRect(rect[0], rect[1], rect[2], rect[3]);
        }
        return null;
    }

    public void setPageId(String pageId) {
        nativePageSetId(this.mNativeDoc, this.mNativePage, pageId);
    }

    public SPAnnotation stampAnnotationFromPoint(float x, float y) {
        load();
        long annot = nativePageIsOverlapStampAnnot(this.mNativePage, x, y);
        if (annot != 0) {
            return new SPAnnotation(annot, this);
        }
        return null;
    }

    public long transformDevToPage(float angle, long startX, float[] pointRect) {
        load();
        // Both device directions share one native routine: flag 0 converts device to page and flag
        // 1 converts page to device. angle and startX are forwarded unchanged.
        return nativePageTransformDevPt(this.mNativePage, angle, startX, 0, pointRect);
    }

    public long transformPageToDev(float angle, long startX, float[] pointRect) {
        load();
        return nativePageTransformDevPt(this.mNativePage, angle, startX, 1, pointRect);
    }

    public long transformPageToUser(float[] pointRect) {
        load();
        // Flag 1 selects page-to-user and flag 0 selects user-to-page. The plain and point
        // variants call separate native routines that use the same flag convention.
        return nativePageTransformUser(this.mNativePage, 1, pointRect);
    }

    public long transformPointPageToUser(float[] pointRect) {
        load();
        return nativePageTransformUserPt(this.mNativePage, 1, pointRect);
    }

    public long transformPointUserToPage(float[] pointRect) {
        load();
        return nativePageTransformUserPt(this.mNativePage, 0, pointRect);
    }

    public long transformUserToPage(float[] pointRect) {
        load();
        return nativePageTransformUser(this.mNativePage, 0, pointRect);
    }
}
