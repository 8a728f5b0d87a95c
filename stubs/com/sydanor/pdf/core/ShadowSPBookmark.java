// Stand-in for the PDF engine natives of SPBookmark (libistylepdfengine, not served): Robolectric shadow working on Apache PDFBox.
package com.sydanor.pdf.core;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionLaunch;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionNamed;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionRemoteGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitHeightDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitRectangleDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

@Implements(value = SPBookmark.class, isInAndroidSdk = false)
public class ShadowSPBookmark {
    private static final float UNSET = -999999f;

    private static PDOutlineItem item(long h) {
        PdfEngine.Obj o = PdfEngine.obj(h, "outline");
        return o == null ? null : new PDOutlineItem(o.dict);
    }

    private static long handle(long h, PDOutlineItem item) {
        return item == null ? 0 : PdfEngine.handleOf(PdfEngine.obj(h, "outline").doc, item.getCOSObject(), "outline");
    }

    @Implementation
    protected long nativeBookmarkGetChild(long h) {
        PDOutlineItem item = item(h);
        return item == null ? 0 : handle(h, item.getFirstChild());
    }

    @Implementation
    protected long nativeBookmarkGetNext(long h) {
        PDOutlineItem item = item(h);
        return item == null ? 0 : handle(h, item.getNextSibling());
    }

    @Implementation
    protected String nativeBookmarkGetTitle(long h) {
        PDOutlineItem item = item(h);
        return item == null ? null : item.getTitle();
    }

    /** The item's destination (or its action's) as a destination handle. */
    @Implementation
    protected long nativeBookmarkGetDest(long h) {
        PDOutlineItem item = item(h);
        if (item == null) {
            return 0;
        }
        PDDocument pd = PdfEngine.obj(h, "outline").doc.pd;
        try {
            PDDestination dest = item.getDestination();
            PDAction action = item.getAction();
            if (dest == null && action instanceof PDActionGoTo) {
                dest = ((PDActionGoTo) action).getDestination();
            }
            if (dest != null) {
                return PdfEngine.register(pageDest(pd, dest));
            }
            int type = action instanceof PDActionURI ? 2 : action instanceof PDActionLaunch ? 3
                    : action instanceof PDActionNamed ? 4 : action instanceof PDActionRemoteGoTo ? 5 : 0;
            return action == null ? 0 : PdfEngine.register(new PdfEngine.Dest(type, -1, unset()));
        } catch (IOException e) {
            return 0;
        }
    }

    private static float[] unset() {
        return new float[]{UNSET, UNSET, UNSET, UNSET};
    }

    private static float coord(float v) {
        return v < 0 ? UNSET : v;
    }

    static PdfEngine.Dest pageDest(PDDocument pd, PDDestination dest) throws IOException {
        if (dest instanceof PDNamedDestination) {
            dest = pd.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
        }
        if (!(dest instanceof PDPageDestination)) {
            return new PdfEngine.Dest(0, -1, unset());
        }
        PDPageDestination p = (PDPageDestination) dest;
        int page = p.getPage() != null ? pd.getPages().indexOf(p.getPage()) : p.getPageNumber();
        float[] r = unset();
        if (p instanceof PDPageXYZDestination) {
            r[0] = coord(((PDPageXYZDestination) p).getLeft());
            r[3] = coord(((PDPageXYZDestination) p).getTop());
        } else if (p instanceof PDPageFitWidthDestination) {
            r[3] = coord(((PDPageFitWidthDestination) p).getTop());
        } else if (p instanceof PDPageFitHeightDestination) {
            r[0] = coord(((PDPageFitHeightDestination) p).getLeft());
        } else if (p instanceof PDPageFitRectangleDestination) {
            PDPageFitRectangleDestination f = (PDPageFitRectangleDestination) p;
            r = new float[]{coord(f.getLeft()), coord(f.getBottom()), coord(f.getRight()), coord(f.getTop())};
        }
        return new PdfEngine.Dest(page >= 0 ? 1 : 0, page, r);
    }
}
