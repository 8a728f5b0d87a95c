// Stand-in for the OFD engine natives of KgOfdDocument (not served): hands each call to OfdEngine.
package shadow.ofd;

import com.almetix.ireader.core.KgOfdDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = KgOfdDocument.class, isInAndroidSdk = false)
public class ShadowKgOfdDocument {

    /** The static block loads gnustl_shared, KGDoc.Fix and oes; this engine needs none. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** The second argument reaches the engine as the font folder used to draw text. */
    @Implementation
    protected long openFile(String name, String passwod) {
        return OfdEngine.openFile(name, passwod);
    }

    @Implementation
    protected long urlOpen(String name, String passwod) {
        return OfdEngine.urlOpen(name, passwod);
    }

    @Implementation
    protected long urlAppendData(long docHanld, byte[] content, long size) {
        return OfdEngine.urlAppendData(docHanld, content, size);
    }

    @Implementation
    protected long urlDownloadFinished(long docHanld) {
        return OfdEngine.urlDownloadFinished(docHanld);
    }

    @Implementation
    protected byte[] urlGetContent(long docHandle) {
        return OfdEngine.urlGetContent(docHandle);
    }

    @Implementation
    protected long close(long docHandle) {
        return OfdEngine.drop(docHandle);
    }

    @Implementation
    protected int getPageCount(long docHandle) {
        return OfdEngine.pageCount(docHandle);
    }

    @Implementation
    protected float[] getPageRect(long docHandle, int pagenum) {
        return OfdEngine.pageRect(docHandle, pagenum);
    }

    /** Draws the page of the page handle: rect is in page units (clipped to the page), zoom is pixels per unit. */
    @Implementation
    protected long showPageByRect(long pageHandle, int[] rect, float dpi) {
        return OfdEngine.renderPage(pageHandle, rect, dpi);
    }

    @Implementation
    protected long saveFile(long docHandle) {
        return OfdEngine.save(docHandle);
    }

    @Implementation
    protected long saveAsFile(long docHandle, String newfile) {
        return OfdEngine.saveAs(docHandle, newfile);
    }

    @Implementation
    protected long setShowParam(long docHandle, float dpiX, float dpiY) {
        return OfdEngine.get(docHandle, OfdEngine.Doc.class) == null ? -1 : 0;
    }

    /** Returns the new picture annotation's handle, 0 on failure; picture_id is the page handle. */
    @Implementation
    protected long addPictureWatermark(long docHandle, byte[] imgData, int img_len, int left, int top, int width,
                                       int height, float xscale, float yscale, float rotation, long picture_id,
                                       String encode_name) {
        return OfdEngine.addPicture(docHandle, imgData, img_len, left, top, width, height, xscale, yscale,
                picture_id, encode_name);
    }

    @Implementation
    protected long getOutline(long docHandle) {
        return OfdEngine.outlineRoot(docHandle);
    }

    @Implementation
    protected long getSignList(long docHandle) {
        return OfdEngine.signatureList(docHandle);
    }

    @Implementation
    protected long customtagRoot(long docHandle) {
        return OfdEngine.customtagRoot(docHandle);
    }

    /** Signs with the seal sig_value on page pagenum (an index from 0, as docSign hands it); 0 when signed. */
    @Implementation
    protected long simpleSign(long docHandle, byte[] sig_value, int value_len, int pagenum, int signnum) {
        return OfdEngine.sign(docHandle, sig_value, value_len, pagenum);
    }
}
