package com.sydanor.pdf.handwriting;

/**
 * Result item of a page's handwriting saved as an image (keyed by page number).
 */
public class SPHandwritingImageInfo {
}
