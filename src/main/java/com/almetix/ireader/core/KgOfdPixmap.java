/*
 * Wraps a native pixmap handle returned by a render call. The getters read its size, depth and
 * pixel data, and freePixmap releases it through the owning document.
 */
package com.almetix.ireader.core;

import java.nio.ByteBuffer;

public class KgOfdPixmap {
    private long pixHandle;

    public KgOfdPixmap(long pixhandle) {
        pixHandle= pixhandle;
    }

    public long getPixWidth() { return getWidth(pixHandle);}

    public long getPixHeight() {
        return getHeight(pixHandle);
    }

    public long getPixDepth() {
        return getDepth(pixHandle);
    }

    public int[] getPixPixels() {
        return getPixels(pixHandle);
    }

    /**
     * Returns the native sample buffer that the render methods copy into a Bitmap.
     */
    public ByteBuffer getPixByteData() {
        ByteBuffer data = getSamples(pixHandle);
        return data;
    }

    public long getPointer() { return pixHandle; }

    /**
     * 释放pixmap
     */
    public void freePixmap(long docPointer){
        long ret = free(docPointer, pixHandle);
        System.out.println("====pixmap free result: "+ret);
    }

    /**
     * Releases through the native finalize overload and zeroes the handle; because that overload
     * takes an argument, the garbage collector never calls it.
     */
    public void destroy(){
        finalize(pixHandle);
        pixHandle = 0;
    }

    public native long getWidth(long pixHandle);

    public native long getHeight(long pixHandle);

    public native int[] getPixels(long pixHandle);

    public native long getDepth(long pixHandle);

    public native ByteBuffer getSamples(long pixHandle);

    protected native void finalize(long pixHandle);

    /**
     * 释放pixmap
     */
    public native long free(long docpointer,long pixmapHandle);
}
