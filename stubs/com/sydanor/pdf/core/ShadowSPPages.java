// Stand-in for the PDF engine native of SPPages (libistylepdfengine, not served): Robolectric shadow working on Apache PDFBox.
package com.sydanor.pdf.core;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SPPages.class, isInAndroidSdk = false)
public class ShadowSPPages {

    @Implementation
    protected long nativePagesCount(long docHandle) {
        PDDocument pd = PdfEngine.pd(docHandle);
        return pd == null ? 0 : pd.getNumberOfPages();
    }
}
