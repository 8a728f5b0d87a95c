// Stand-in for the OFD engine natives of KgOfdAnnotation (not served): annotation properties kept in the page's Annotation.xml by OfdEngine.
package shadow.ofd;

import com.almetix.ireader.core.KgOfdAnnotation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = KgOfdAnnotation.class, isInAndroidSdk = false)
public class ShadowKgOfdAnnotation {

    @Implementation
    protected int getType(long handle) {
        OfdEngine.Annot a = OfdEngine.annot(handle);
        return a == null ? -1 : OfdEngine.subType(a.el);
    }

    @Implementation
    protected String getDate(long handle) {
        return OfdEngine.attr(handle, null, "LastModDate");
    }

    @Implementation
    protected long setDate(long handle, String createDate) {
        return OfdEngine.setAttr(handle, null, "LastModDate", createDate);
    }

    @Implementation
    protected String getCreator(long handle) {
        return OfdEngine.attr(handle, null, "Creator");
    }

    @Implementation
    protected long setCreator(long handle, String name) {
        return OfdEngine.setAttr(handle, null, "Creator", name);
    }

    @Implementation
    protected long getPageNumber(long handle) {
        return OfdEngine.pageOf(handle);
    }

    @Implementation
    protected float[] getRect(long handle) {
        return OfdEngine.annotRect(handle);
    }

    @Implementation
    protected long setRect(long handle, float[] rect) {
        return OfdEngine.setAnnotRect(handle, rect);
    }

    @Implementation
    protected String getContents(long handle) {
        return OfdEngine.contents(handle);
    }

    @Implementation
    protected long setContents(long handle, String contents) {
        return OfdEngine.setText(handle, contents, 0);
    }

    @Implementation
    protected float[] getFillColor(long handle) {
        return OfdEngine.fillColor(handle);
    }

    @Implementation
    protected long setFillColor(long handle, float[] rgb, int count) {
        return OfdEngine.setColor(handle, "FillColor", rgb, 0);
    }

    @Implementation
    protected long setStrokeColor(long handle, float[] rgb, int count) {
        return OfdEngine.setColor(handle, "StrokeColor", rgb, 0);
    }

    @Implementation
    protected long getFontSize(long handle) {
        String size = OfdEngine.attr(handle, "TextObject", "Size");
        return size == null || size.isEmpty() ? 0 : Math.round(Float.parseFloat(size));
    }

    @Implementation
    protected long setFontSize(long handle, float size) {
        return OfdEngine.setAttr(handle, "TextObject", "Size", OfdEngine.join(size));
    }

    @Implementation
    protected long setFont(long handle, String fontName) {
        return OfdEngine.setFont(handle, fontName, 0);
    }

    @Implementation
    protected long setAlpha(long handle, float alpha) {
        return OfdEngine.setAlpha(handle, alpha);
    }

    @Implementation
    protected long setWidth(long handle, float pathWidth) {
        return OfdEngine.setAttr(handle, "PathObject", "LineWidth", OfdEngine.join(pathWidth));
    }

    @Implementation
    protected String getPath(long handle) {
        return OfdEngine.pathData(handle);
    }

    @Implementation
    protected long setPath(long handle, String path) {
        return OfdEngine.setPathData(handle, path);
    }

    @Implementation
    protected long getPictureData(long handle) {
        return OfdEngine.pictureData(handle);
    }

    @Implementation
    protected long queryNext(long handle) {
        return OfdEngine.annotStep(handle, 1);
    }

    @Implementation
    protected long queryPrev(long handle) {
        return OfdEngine.annotStep(handle, -1);
    }

    @Implementation
    protected long delete(long handle) {
        return OfdEngine.deleteAnnot(handle);
    }

    @Implementation
    protected long appendSubNode(long handle, String tagName) {
        return OfdEngine.appendSubNode(handle, tagName);
    }

    @Implementation
    protected long setRectWithID(long annotHandle, float[] rect, long nodeHandle) {
        return OfdEngine.setNodeRect(annotHandle, rect, nodeHandle);
    }

    @Implementation
    protected long setContentsWithId(long annotHandle, String contents, long nodeHandle) {
        return OfdEngine.setText(annotHandle, contents, nodeHandle);
    }

    @Implementation
    protected long setFontWithId(long annotHandle, String font, long nodeHandle) {
        return OfdEngine.setFont(annotHandle, font, nodeHandle);
    }

    @Implementation
    protected long setFontSizeWithId(long annotHandle, float fontSize, long nodeHandle) {
        return OfdEngine.setNodeAttr(annotHandle, "Size", OfdEngine.join(fontSize), nodeHandle);
    }

    @Implementation
    protected long setFillColorWithId(long handle, float[] rgb, int componentscount, long strContentsWithStyle) {
        return OfdEngine.setColor(handle, "FillColor", rgb, strContentsWithStyle);
    }

    @Implementation
    protected long setTextCodePositionWithId(long annotHandle, float x, float y, long codePos) {
        return OfdEngine.setNodeTextPosition(annotHandle, x, y, codePos);
    }
}
