// Stand-in for the OFD engine natives of KgOfdOutline (not served): walks Document.xml's Outlines through OfdEngine.
package shadow.ofd;

import com.almetix.ireader.core.KgOfdOutline;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = KgOfdOutline.class, isInAndroidSdk = false)
public class ShadowKgOfdOutline {

    @Implementation
    protected long next(long handle) {
        return OfdEngine.outlineStep(handle, false);
    }

    @Implementation
    protected long down(long handle) {
        return OfdEngine.outlineStep(handle, true);
    }

    @Implementation
    protected long getPageno(long handle) {
        return OfdEngine.outlinePage(handle);
    }

    @Implementation
    protected String getTitle(long handle) {
        return OfdEngine.outlineTitle(handle);
    }
}
