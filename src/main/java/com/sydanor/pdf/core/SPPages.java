package com.sydanor.pdf.core;

import android.util.SparseArray;

/**
 * Caches SPPage wrappers by index so repeated lookups return the same object and its loaded native
 * page.
 */
public final class SPPages {
    private static final String LOG_TAG = "SPPages";
    private long mNativeDoc;
    private SparseArray<SPPage> mPages;
    private long mPagesCount;

    public native long nativePagesCount(long j);

    public SPPages(long nativeDoc) {
        this.mPagesCount = 0;
        this.mPages = new SparseArray<>();
        this.mNativeDoc = nativeDoc;
    }

    /**
     * Frees every cached page's native handle before dropping the wrappers.
     */
    public void destroy() {
        for (int i = 0; i < this.mPages.size(); i++) {
            SPPage page = this.mPages.valueAt(i);
            if (page != null) {
                page.free();
            }
        }
        this.mPages.clear();
    }

    /**
     * The count is cached only when positive, so a zero or negative native result is fetched again
     * on the next call.
     */
    public long getCount() {
        if (this.mPagesCount > 0) {
            return this.mPagesCount;
        }
        this.mPagesCount = nativePagesCount(this.mNativeDoc);
        return this.mPagesCount;
    }

    public SPPage getPage(int pageIndex) {
        // Out-of-range indexes, including any index when the document reports no pages, return
        // null.
        if (pageIndex < 0 || pageIndex >= getCount()) {
            return null;
        }
        SPPage page = this.mPages.get(pageIndex);
        if (page != null) {
            return page;
        }
        page = new SPPage(this.mNativeDoc, pageIndex);
        this.mPages.put(pageIndex, page);
        return page;
    }
}
