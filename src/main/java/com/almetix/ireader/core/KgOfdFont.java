/*
 * Thin wrapper over a native font handle: each getter passes the stored handle to a native query
 * and returns the result unchanged, including the integer missing-font status.
 */
package com.almetix.ireader.core;

public class KgOfdFont {
    private long mNativeFont;

    public KgOfdFont(long handle) {
        mNativeFont = handle;
    }

    public String getFontName() { return getName(mNativeFont); }

    public String getFontType() { return getType(mNativeFont); }

    public int fontIsMissing() {
        return isMissing(mNativeFont);
    }

    public String getFontCharset(){
        return getCharset(mNativeFont);
    }


    public native String getName(long handle);

    public native String getType(long handle);

    public native int isMissing(long handle);

    public native String getCharset(long handle);
}
