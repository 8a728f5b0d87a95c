// Stand-in for the PDF engine natives of SPDocument (libistylepdfengine, not served): Robolectric shadow working on Apache PDFBox.
package com.sydanor.pdf.core;

import android.graphics.Bitmap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

@Implements(value = SPDocument.class, isInAndroidSdk = false)
public class ShadowSPDocument {

    @Implementation
    protected long nativeDocumentOpen(String filePath) {
        return PdfEngine.openFile(filePath);
    }

    /** Font paths are for the native font engine; PDFBox finds its fonts itself. */
    @Implementation
    protected long nativeDocumentOpenWithFont(String filePath, String[] psyFontPaths) {
        return PdfEngine.openFile(filePath);
    }

    @Implementation
    protected long nativeDocumentOpenByByte(byte[] buffer) {
        return PdfEngine.open(buffer == null ? null : buffer.clone(), null);
    }

    @Implementation
    protected long nativeDocumentClose(long docHandle) {
        return PdfEngine.close(docHandle);
    }

    @Implementation
    protected long nativeDocumentAuthenticate(long docHandle, String password) {
        return PdfEngine.authenticate(docHandle, password);
    }

    @Implementation
    protected long nativeDocumentGetPageBounds(long docHandle, long index, long type, float[] result) {
        PdfEngine.Doc d = PdfEngine.doc(docHandle);
        if (d == null) {
            return -1;
        }
        synchronized (d) {
            return PdfEngine.bounds(d.pd, index, type, result);
        }
    }

    @Implementation
    protected long nativeDocumentGetPageRotate(long docHandle, long index) {
        PDDocument pd = PdfEngine.pd(docHandle);
        if (pd == null || index < 0 || index >= pd.getNumberOfPages()) {
            return 0;
        }
        return PdfEngine.rotation(pd.getPage((int) index));
    }

    @Implementation
    protected long nativeDocumentRenderPageToBitmap(long docHandle, long pageIndex, float zoom, int[] rect,
                                                    Bitmap bitmap) {
        return PdfEngine.render(docHandle, pageIndex, zoom, rect, bitmap);
    }

    @Implementation
    protected long nativeDocumentModified(long docHandle) {
        PdfEngine.Doc d = PdfEngine.doc(docHandle);
        return d != null && d.modified ? 1 : 0;
    }

    @Implementation
    protected long nativeDocumentSave(long docHandle) {
        PdfEngine.Doc d = PdfEngine.doc(docHandle);
        if (d == null || d.path == null) {
            return -1;
        }
        return PdfEngine.saveAs(docHandle, d.path);
    }

    @Implementation
    protected long nativeDocumentSaveAs(long docHandle, String path) {
        return PdfEngine.saveAs(docHandle, path);
    }

    /** Edits are applied to the document at once, so a refresh has nothing left to do. */
    @Implementation
    protected long nativeDocumentRefreshPage(long docHandle, long pageIndex, boolean removeFormField) {
        PDDocument pd = PdfEngine.pd(docHandle);
        return pd != null && pageIndex >= 0 && pageIndex < pd.getNumberOfPages() ? 0 : -1;
    }

    /** Removes the password security when the document is saved. */
    @Implementation
    protected long nativeDocumentDecryptionDocument(long docHandle) {
        PdfEngine.Doc d = PdfEngine.doc(docHandle);
        if (d == null || d.pd == null || !d.pd.isEncrypted()) {
            return -1;
        }
        d.pd.setAllSecurityToBeRemoved(true);
        d.modified = true;
        return 0;
    }

    /** Protects the document with the password (as user and owner password) when it is saved. */
    @Implementation
    protected long nativeDocumentEncryptionDocument(long docHandle, String password) {
        PdfEngine.Doc d = PdfEngine.doc(docHandle);
        if (d == null || d.pd == null || password == null || password.isEmpty()) {
            return -1;
        }
        try {
            StandardProtectionPolicy policy = new StandardProtectionPolicy(password, password, new AccessPermission());
            policy.setEncryptionKeyLength(128);
            d.pd.setAllSecurityToBeRemoved(false);
            d.pd.protect(policy);
            d.modified = true;
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Appends a blank page of width x height points, turned by the rotation its only caller (IAppPDFView.addBlankPage) hands in as size. */
    @Implementation
    protected long nativeDocumentInsertBlankPage(long docHandle, float width, float height, int size, int direction) {
        PdfEngine.Doc d = PdfEngine.doc(docHandle);
        if (d == null || d.pd == null || width <= 0 || height <= 0) {
            return -1;
        }
        synchronized (d) {
            PDPage page = new PDPage(new PDRectangle(width, height));
            page.setRotation(size);
            d.pd.addPage(page);
            d.modified = true;
        }
        return 0;
    }

    /** First top-level outline item. */
    @Implementation
    protected long nativeDocumentGetBookmarks(long docHandle) {
        PdfEngine.Doc d = PdfEngine.doc(docHandle);
        if (d == null || d.pd == null) {
            return 0;
        }
        PDDocumentOutline outline = d.pd.getDocumentCatalog().getDocumentOutline();
        if (outline == null || outline.getFirstChild() == null) {
            return 0;
        }
        return PdfEngine.handleOf(d, outline.getFirstChild().getCOSObject(), "outline");
    }
}
