// Stand-in for the PDF engine natives of SPDestination (libistylepdfengine, not served): Robolectric shadow.
package com.sydanor.pdf.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SPDestination.class, isInAndroidSdk = false)
public class ShadowSPDestination {

    private static PdfEngine.Dest dest(long h) {
        Object o = PdfEngine.get(h);
        return o instanceof PdfEngine.Dest ? (PdfEngine.Dest) o : null;
    }

    /** SPDestination.ActionType ordinal. */
    @Implementation
    protected int nativeDestGetType(long h) {
        PdfEngine.Dest d = dest(h);
        return d == null ? 0 : d.type;
    }

    @Implementation
    protected int nativeDestGotoPage(long h) {
        PdfEngine.Dest d = dest(h);
        return d == null ? -1 : d.page;
    }

    @Implementation
    protected long nativeDestGotoPageRect(long h, float[] rect) {
        PdfEngine.Dest d = dest(h);
        if (d == null) {
            return -1;
        }
        PdfEngine.copyRect(d.rect, rect);
        return 0;
    }
}
