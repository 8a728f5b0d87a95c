// Stand-in for the OFD engine natives of KgOfdPixmap (not served): pixel buffers drawn by OfdEngine.
package shadow.ofd;

import com.almetix.ireader.core.KgOfdPixmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(value = KgOfdPixmap.class, isInAndroidSdk = false)
public class ShadowKgOfdPixmap {

    private static OfdEngine.Pixmap pixmap(long pixHandle) {
        return OfdEngine.get(pixHandle, OfdEngine.Pixmap.class);
    }

    @Implementation
    protected long getWidth(long pixHandle) {
        OfdEngine.Pixmap p = pixmap(pixHandle);
        return p == null ? 0 : p.width;
    }

    @Implementation
    protected long getHeight(long pixHandle) {
        OfdEngine.Pixmap p = pixmap(pixHandle);
        return p == null ? 0 : p.height;
    }

    @Implementation
    protected ByteBuffer getSamples(long pixHandle) {
        OfdEngine.Pixmap p = pixmap(pixHandle);
        return ByteBuffer.wrap(p == null ? new byte[0] : p.samples);
    }

    @Implementation
    protected long free(long docpointer, long pixmapHandle) {
        return OfdEngine.drop(pixmapHandle);
    }
}
