// Stand-in for the OFD engine natives of KgOfdCustomtag (not served): walks the CustomTags files through OfdEngine.
package shadow.ofd;

import com.almetix.ireader.core.KgOfdCustomtag;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = KgOfdCustomtag.class, isInAndroidSdk = false)
public class ShadowKgOfdCustomtag {

    @Implementation
    protected long Down(long customtagHandle) {
        return OfdEngine.customtagStep(customtagHandle, true);
    }

    @Implementation
    protected long Next(long customtagHandle) {
        return OfdEngine.customtagStep(customtagHandle, false);
    }

    @Implementation
    protected String getCustomtagName(long customtagHandle) {
        return OfdEngine.customtagName(customtagHandle);
    }

    @Implementation
    protected int[] getCustomtagPos(long docHandle, long nativeCustomtag) {
        return OfdEngine.customtagPos(nativeCustomtag);
    }

    @Implementation
    protected String getCustomtagText(long docHandle, long nativeCustomtag) {
        return OfdEngine.customtagText(nativeCustomtag);
    }

    @Implementation
    protected long getHighLight(long docHandle, long nativeCustomtag) {
        return OfdEngine.highlights(nativeCustomtag);
    }

    @Implementation
    protected float[] getHighLightInfo(long docHandle, long highLight) {
        return OfdEngine.highlightInfo(highLight);
    }

    @Implementation
    protected long getHighLightNext(long docHandle, long highLight) {
        return OfdEngine.highlightNext(highLight);
    }

    @Implementation
    protected long getHighLightFree(long docHandle, long highLight) {
        return highLight == 0 ? 0 : OfdEngine.drop(highLight);
    }
}
