/*
 * Lazily loads one native page and holds its text and search state. Query methods call load first,
 * and loadPageText caches the text handle. searchFirst starts a search that searchNext and
 * searchPrev step through, and searchResultRect turns the current match into a bounding box. free
 * releases the search and then the page, and a later call loads the page again.
 */
package com.almetix.ireader.core;

import android.util.Log;

public class KgOfdPage {
    private static final String LOG_TAG = "KgOfdPage";
    private long mNativePage;
    private long mNativeDoc;
    /**
     * One-based page number as given by KgOfdPages, passed unchanged to loadPage.
     */
    private long mPageIndex;

    private long mSearchResult;
    private long mPageText;



    public KgOfdPage(long docHandle, long pageIndex ) {
        super();
        mNativeDoc = docHandle;
        mPageIndex = pageIndex;
        mNativePage = 0;
    }

    /**
     * The enum constant's ordinal is sent as the native subtype, so the declaration order of
     * KgOfdAnnotSubType decides the code sent. Returns null if the page cannot load or creation
     * fails.
     */
    public KgOfdAnnotation addAnnotation(KgOfdAnnotSubType subType) {
        if (!load())
            return null;
        if (mNativePage != 0) {
            long handle = createAnnot(mNativePage, subType.ordinal());
            if (handle != 0) {
                return new KgOfdAnnotation(handle,this);
            }
        }
        return null;
    }
    public int getAnnotationCount(){
        load();
        int count = (int)queryAnnotCountAtPage(mNativePage);
        return count;
    }


    public KgOfdAnnotation loadAnnotation() {
        load();
        long handle = queryAllAnnotAtPage(mNativePage);

        if (handle != 0)
            return new KgOfdAnnotation(handle, this);
        return null;
    }

    /**
     * Loads at most once while the handle is nonzero; a failed load leaves 0, so the next call
     * tries again.
     */
    public boolean load() {
        if (mNativePage == 0) {
            mNativePage = loadPage(mNativeDoc, (int)(mPageIndex) );
        }
        return mNativePage != 0;
    }

    public long getDocumentHandle() {
        return mNativeDoc;
    }

    /**
     * Releases search results before the page, then zeroes both handles. Returns true only when
     * the native release returns 0, so a page that was never loaded gives false.
     */
    public boolean free() {
        long ret = -1;

        if (mNativePage != 0) {
            freeText();
            ret = releasePage(mNativePage);
            mNativePage = 0;
            mPageText = 0;
        }
        return (ret == 0L);
    }

    public long getPageHandle() {
        load();
        return mNativePage;
    }

    /**
     * Does nothing without an active search; otherwise frees it and also drops the text handle, so
     * the next search reloads the text.
     */
    public void freeText() {
        if (mSearchResult == 0) {
            return;
        }
        searchFree(mNativePage, mSearchResult);
        mSearchResult = 0;
        mPageText = 0;
    }

    public KgOfdAnnotation annotationFromPoint(int x, int y) {
        long handle = 0;
        load();
        handle = queryPageAnnot(mNativePage, x, y);
        if (handle != 0) {
            return new KgOfdAnnotation(handle, this);
        }
        else
            return null;
    }

    public void loadPageText() {
        load();
        if (mPageText != 0) {
            return;
        }
        Log.i(LOG_TAG, "====loadPageText mNativePage:" + mNativePage);
        mPageText = loadText(mNativePage);
         Log.i(LOG_TAG, "====loadPageText mPageText:" + mPageText);
    }

    /**
     * Any earlier search is freed before a new one starts. The native call takes matchword before
     * matchcase, the reverse of this method's order, and each flag is sent as 1 or 0.
     */
    public boolean searchFirst(String strsearch, boolean matchcase, boolean matchword, boolean hightlight) {
        load();

        loadPageText();

        if (mSearchResult != 0) {
            searchFree(mNativePage, mSearchResult);
        }

        mSearchResult = searchKeyword(mNativePage, mPageText, strsearch, matchword? 1 : 0, matchcase ? 1 : 0, hightlight ? 1 :0);

        return mSearchResult != 0 ;
    }

    /**
     * Replaces the search handle with the next match; false means no further match, and the handle
     * is then 0.
     */
    public boolean searchNext() {
        mSearchResult = searchNext(mSearchResult);

        return mSearchResult != 0;
    }

    public boolean searchPrev() {
        mSearchResult = searchPrev(mSearchResult);

        return mSearchResult != 0;
    }

    /**
     * Unions the boxes of the matched glyphs, with info[0] as the start and info[1] as the count.
     * Glyph elements 2 and 3 are the origin and 4 and 5 the extents. For glyphs at (10,20) sized 5
     * by 8 and at (15,20) sized 6 by 8, the result is 10, 20, 21, 28. Returns null without match
     * info, and all zeros when the count is 0.
     */
    public float[] searchResultRect() {
        final int[]  startPos = getInfo(mSearchResult);
        float rect[] = new float[4] ;

        if (startPos == null) {
            return null;
        }

        if (startPos[1] != 0) {
            for (int i = 0; i < startPos[1]; i++) {
                long ch = 0;

                if (startPos[0] != -1) {
                    ch = getGlyph(mNativePage, mPageText, i + startPos[0]);
                }

                if (ch != 0) {
                    float[] subrect = getGlyphInfo(mNativePage, ch);
                    if (i == 0) {
                        rect[0] = subrect[2];
                        rect[1] = subrect[3];
                        rect[2] = subrect[2] + subrect[4];
                        rect[3] = subrect[3] + subrect[5];
                    }
                    else {
                        rect[0] = Math.min(rect[0], subrect[2]);
                        rect[1] = Math.min(rect[1], subrect[3]);
                        rect[2] = Math.max(rect[2], subrect[2] + subrect[4]);
                        rect[3] = Math.max(rect[3], subrect[3] + subrect[5]);
                    }

                }
            }
            return rect;
        }
        return rect;
    }

    public native long loadPage(long docHandle, int pageIndex);

    public native long releasePage(long pageHandle);

    public native long queryPageAnnot(long pageHandle, int x, int y);

    public native long createAnnot(long pageHandle, int subType);

    public native long queryAllAnnotAtPage(long pageHandle);

    public native long queryAnnotCountAtPage(long pageHandle);

    public native long loadText(long pageHandle);

    public native long searchKeyword(long pageHandle, long pageText, String strsearch, int matchword, int matchcase, int hightlight);

    public native long searchNext(long searchHandle);

    public native long searchPrev(long searchHandle);

    // (long)0 if no glyph found.
    public native long getGlyph(long pageHandle, long pageText, int charIndex);

    // info[0]: index of the first matched glyph, -1 if none. info[1]: number of matched glyphs.
    public native int[] getInfo(long searchHandle);

    // returns glyph size and location.
    public native float[] getGlyphInfo(long pageHandle, long glyph);

    public native long searchFree(long pageHandle, long searchHandle);

}
