/*
 * One node of the native outline tree. getNext reaches its siblings and getChild its children, and
 * each returns a new node or null at the end. Every query is skipped when the node handle is 0.
 */
package com.almetix.ireader.core;

public class KgOfdOutline {
    private long mOutlineHandle;
    //文档句柄
    private long mDocHandle;

    public KgOfdOutline(long handle, long docHandle) {
        mOutlineHandle = handle;
        mDocHandle = docHandle;
    }

    public KgOfdOutline getNext() {

        if (mOutlineHandle != 0) {
            long handle = next(mOutlineHandle);
            if (handle != 0) {
                return new KgOfdOutline(handle,mDocHandle);
            }
        }
        return null;
    }

    public KgOfdOutline getChild() {

        if (mOutlineHandle != 0) {
            long handle = down(mOutlineHandle);
            if (handle != 0) {
                return new KgOfdOutline(handle, mDocHandle);
            }
        }
        return null;
    }

    public String getOutlineTitle() {
        String title = null;

        if (mOutlineHandle != 0) {
            title = getTitle(mOutlineHandle);
        }
        return title;
    }

    /**
     * Converts the native one-based page number to a zero-based index, so 3 becomes 2; returns 0
     * when the handle is 0.
     */
    public int getPageIndex() {
        int pageIndex = 0;

        if (mOutlineHandle != 0) {
            pageIndex =(int)getPageno(mOutlineHandle)-1;
        }
        return pageIndex;
    }

    /**
     * Needs the document handle as well as the node handle; returns null when the node handle is
     * 0.
     */
    public int[] getPosition() {
        int[] point = null;

        if (mOutlineHandle != 0) {
            point = getPos(mDocHandle, mOutlineHandle);
        }
        return point;
    }

    public native long next(long handle);
    public native long down(long handle);
    public native long getPageno(long handle);
    public native String getTitle(long handle);
    public native int[] getPos(long docHandle,long handle);
}
