// Stand-in for the OFD engine natives of KgOfdPage (not served): pages, annotations and text search through OfdEngine.
package shadow.ofd;

import com.almetix.ireader.core.KgOfdPage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = KgOfdPage.class, isInAndroidSdk = false)
public class ShadowKgOfdPage {

    @Implementation
    protected long loadPage(long docHandle, int pageIndex) {
        return OfdEngine.loadPage(docHandle, pageIndex);
    }

    @Implementation
    protected long releasePage(long pageHandle) {
        return OfdEngine.drop(pageHandle);
    }

    @Implementation
    protected long queryPageAnnot(long pageHandle, int x, int y) {
        return OfdEngine.annotAt(pageHandle, x, y);
    }

    @Implementation
    protected long createAnnot(long pageHandle, int subType) {
        return OfdEngine.createAnnot(pageHandle, subType);
    }

    @Implementation
    protected long queryAllAnnotAtPage(long pageHandle) {
        return OfdEngine.firstAnnot(pageHandle);
    }

    @Implementation
    protected long queryAnnotCountAtPage(long pageHandle) {
        return OfdEngine.annotCount(pageHandle);
    }

    @Implementation
    protected long loadText(long pageHandle) {
        return OfdEngine.loadText(pageHandle);
    }

    @Implementation
    protected long searchKeyword(long pageHandle, long pageText, String strsearch, int matchword, int matchcase,
                                 int hightlight) {
        return OfdEngine.search(pageText, strsearch, matchword != 0, matchcase != 0);
    }

    @Implementation
    protected long searchNext(long searchHandle) {
        return OfdEngine.searchStep(searchHandle, 1);
    }

    @Implementation
    protected long searchPrev(long searchHandle) {
        return OfdEngine.searchStep(searchHandle, -1);
    }

    @Implementation
    protected long getGlyph(long pageHandle, long pageText, int charIndex) {
        return OfdEngine.glyph(pageText, charIndex);
    }

    @Implementation
    protected int[] getInfo(long searchHandle) {
        return OfdEngine.searchInfo(searchHandle);
    }

    @Implementation
    protected float[] getGlyphInfo(long pageHandle, long glyph) {
        return OfdEngine.glyphInfo(glyph);
    }

    @Implementation
    protected long searchFree(long pageHandle, long searchHandle) {
        return OfdEngine.drop(searchHandle);
    }
}
