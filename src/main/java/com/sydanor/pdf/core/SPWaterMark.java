/*
 * Collects watermark settings through setters and sends them in a single native call. That call
 * adds an image or text watermark to a page, or a text watermark to the whole document. Watermarks
 * are identified by name: adding one requires a name, and deleting or hiding from print looks the
 * name up on the page handle. The count and the lookup by index let a caller list the names on a
 * page. Each add or delete reports true only when its native call returns zero.
 */
package com.sydanor.pdf.core;

import android.graphics.PointF;
import android.text.TextUtils;

public class SPWaterMark {
    /**
     * Alignment modes are distinct bits, 1, 2 and 4 horizontally and 8, 16 and 32 vertically, so
     * one of each can be OR-ed into one int, as LEFT | TOP = 9. Text alignments are plain values
     * from 1 to 3.
     */
    public static final int ALIGN_MODE_BOTTOM = 32;
    public static final int ALIGN_MODE_CENTER = 2;
    public static final int ALIGN_MODE_LEFT = 1;
    public static final int ALIGN_MODE_MIDDLE = 16;
    public static final int ALIGN_MODE_RIGHT = 4;
    public static final int ALIGN_MODE_TOP = 8;
    public static final int TEXT_ALIGN_CENTER = 2;
    public static final int TEXT_ALIGN_LEFT = 1;
    public static final int TEXT_ALIGN_RIGHT = 3;
    private float alpha;
    private int alignMode;
    private String fontColor;
    private String fontPath;
    private String fontSize;
    private boolean hasUnderLine;
    private String imagePath;
    private boolean isBottom;
    private String name;
    private long nativeDoc;
    private long nativePage;
    private float offsetX;
    private float offsetY;
    private int rotate;
    private float scale;
    private String text;
    private int textAlign;

    public native int nativeWaterMarkAddImage(long j, long j2, int i, float f, float f2, int i2, float f3, boolean z, float f4, String str, String str2);

    public native int nativeWaterMarkAddText(long j, long j2, String str, int i, float f, float f2, int i2, float f3, boolean z, float f4, String str2, String str3, int i3, boolean z2);

    public native int nativeWaterMarkAddTextInDocument(long j, String str, int i, float f, float f2, int i2, float f3, boolean z, float f4, String str2, String str3, int i3, boolean z2);

    public native int nativeWaterMarkCount(long j);

    public native int nativeWaterMarkDelete(long j, String str);

    public native String nativeWaterMarkGetName(long j, int i);

    public native int nativeWaterMarkSetNoPrint(long j, String str);

    {
        // These defaults apply before the constructor body: full scale and opacity, no offset, and
        // centered alignment and text.
        this.scale = 1.0f;
        this.alpha = 1.0f;
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
        this.alignMode = ALIGN_MODE_CENTER;
        this.textAlign = TEXT_ALIGN_CENTER;
    }

    /**
     * Only the handles are taken here. A name and a text or image path must be set before adding,
     * or the add methods return false without making a native call.
     */
    public SPWaterMark(long nativeDoc, long nativePage) {
        this.nativeDoc = nativeDoc;
        this.nativePage = nativePage;
    }

    /**
     * A null or empty name fails at once; otherwise the watermark with that name is deleted from
     * the page.
     */
    public boolean deleteWaterMark() {
        if (TextUtils.isEmpty(this.name) || nativeWaterMarkDelete(this.nativePage, this.name) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Unlike the add and delete methods, this passes the name without checking it and discards the
     * native result.
     */
    public void setWaterMarkNoPrint() {
        nativeWaterMarkSetNoPrint(this.nativePage, this.name);
    }

    /**
     * An image watermark needs both an image path and a name; the settings reach native code in
     * the fixed order of its parameters.
     */
    public boolean addImageWaterMark() {
        if (TextUtils.isEmpty(this.imagePath) || TextUtils.isEmpty(this.name)) {
            return false;
        }
        if (nativeWaterMarkAddImage(this.nativeDoc, this.nativePage, this.alignMode, this.offsetX, this.offsetY, this.rotate, this.alpha, this.isBottom, this.scale, this.name, this.imagePath) != 0) {
            return false;
        }
        return true;
    }

    /**
     * The font path is not checked and may be null. Any exception thrown by the native call is
     * printed and reported as false, the same as a nonzero code.
     */
    public boolean addTextWaterMark() {
        if (TextUtils.isEmpty(this.name) || TextUtils.isEmpty(this.text)) {
            return false;
        }
        try {
            if (nativeWaterMarkAddText(this.nativeDoc, this.nativePage, this.fontPath, this.alignMode, this.offsetX, this.offsetY, this.rotate, this.alpha, this.isBottom, this.scale, this.text, this.name, this.textAlign, this.hasUnderLine) != 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uses the same checks and settings as addTextWaterMark, but passes only the document handle,
     * so the mark goes to the document rather than to one page.
     */
    public boolean addTextWaterMarkInDocument() {
        if (TextUtils.isEmpty(this.name) || TextUtils.isEmpty(this.text)) {
            return false;
        }
        try {
            if (nativeWaterMarkAddTextInDocument(this.nativeDoc, this.fontPath, this.alignMode, this.offsetX, this.offsetY, this.rotate, this.alpha, this.isBottom, this.scale, this.text, this.name, this.textAlign, this.hasUnderLine) != 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Together, the count and the name-by-index lookup let a caller list a page's watermarks, for
     * example to find a name to pass to deleteWaterMark.
     */
    public int getWaterMarkCount() {
        return nativeWaterMarkCount(this.nativePage);
    }

    public String getWaterMarkName(int index) {
        return nativeWaterMarkGetName(this.nativePage, index);
    }

    public void setAlignMode(int alignMode) {
        this.alignMode = alignMode;
    }

    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setOffsetPoint(float x, float y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public void setOffsetPoint(PointF offsetPoint) {
        this.offsetX = offsetPoint.x;
        this.offsetY = offsetPoint.y;
    }

    public void setTextAlign(int textAlign) {
        this.textAlign = textAlign;
    }

    public void setWaterMarkAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setWaterMarkBottom(boolean isBottom) {
        this.isBottom = isBottom;
    }

    public void setWaterMarkName(String name) {
        this.name = name;
    }

    public void setWaterMarkRotate(int rotate) {
        this.rotate = rotate;
    }

    public void setWaterMarkScale(float scale) {
        this.scale = scale;
    }

    public void setWaterMarkText(String text) {
        this.text = text;
    }

    public void setWaterMarkUnderLine(boolean hasUnderLine) {
        this.hasUnderLine = hasUnderLine;
    }
}
