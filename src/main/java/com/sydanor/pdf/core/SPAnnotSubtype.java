/*
 * Turns the engine's annotation type codes into Java constants by ordinal: values()[code] gives
 * the subtype and ordinal() gives the code back, and values()[code] throws for codes outside 0 to
 * 25. Codes 0 to 24 follow the named subtypes in the comments, and the final entry stands for any
 * subtype that is not listed.
 */
package com.sydanor.pdf.core;

/**
 * Annotation subtypes. The ordinal is the engine's annotation type code (the order of the PDF
 * specification's subtype table; SPAnnotation.export() relies on FREE_TEXT 2 and STAMP 12), so
 * keep this order.
 */
public enum SPAnnotSubtype {
    SP_ANNOT_TEXT, // "Text" 0
    SP_ANNOT_LINK, // "Link" 1
    SP_ANNOT_FREE_TEXT, // "FreeText" 2
    SP_ANNOT_LINE, // "Line" 3
    SP_ANNOT_SQUARE, // "Square" 4
    SP_ANNOT_CIRCLE, // "Circle" 5
    SP_ANNOT_POLYGON, // "Polygon" 6
    SP_ANNOT_POLY_LINE, // "PolyLine" 7
    SP_ANNOT_HIGHLIGHT, // "Highlight" 8
    SP_ANNOT_UNDERLINE, // "Underline" 9
    SP_ANNOT_SQUIGGLY, // "Squiggly" 10
    SP_ANNOT_STRIKE_OUT, // "StrikeOut" 11
    SP_ANNOT_STAMP, // "Stamp" 12
    SP_ANNOT_CARET, // "Caret" 13
    SP_ANNOT_INK, // "Ink" 14
    SP_ANNOT_POPUP, // "Popup" 15
    SP_ANNOT_FILE_ATTACHMENT, // "FileAttachment" 16
    SP_ANNOT_SOUND, // "Sound" 17
    SP_ANNOT_MOVIE, // "Movie" 18
    SP_ANNOT_WIDGET, // "Widget" 19
    SP_ANNOT_SCREEN, // "Screen" 20
    SP_ANNOT_PRINTER_MARK, // "PrinterMark" 21
    SP_ANNOT_TRAP_NET, // "TrapNet" 22
    SP_ANNOT_WATERMARK, // "Watermark" 23
    SP_ANNOT_3D, // "3D" 24
    /**
     * Ordinal 25.
     */
    SP_ANNOT_UNKNOWN, // any other subtype
}
