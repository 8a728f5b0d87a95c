package com.sydanor.pdf.core.kgsignature.cosobject;

/**
 * A PDF object handed out by the engine (page or annotation contents).
 */
public class PdfObject {
}
