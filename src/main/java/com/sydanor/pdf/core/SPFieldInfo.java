/*
 * Mutable holder for one widget's appearance settings. Every value starts at 0, which means auto
 * font size, left and top alignment and no length limit, until the engine writes it.
 */
package com.sydanor.pdf.core;

/**
 * Widget appearance settings of a form field, filled in by the engine
 * (SPField.nativeFieldGetWidgetInfo) through the field names below.
 */
public class SPFieldInfo {
    /** Font size from the field's default appearance, in points; 0 = auto. */
    public float mFontsize;
    /** Horizontal alignment: 0 left, 1 centre, 2 right. */
    public int mHalign;
    /** Vertical alignment: 0 top, 1 centre, 2 bottom. */
    public int mValign;
    /** Maximum text length; 0 = unlimited. */
    public int mMaxlen;

    public SPFieldInfo() {
    }
}
