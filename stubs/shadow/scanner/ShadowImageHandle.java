// Stand-in for the native image judge libBiImgProc (not served): judges the BiImage pixels for printed content.
package shadow.scanner;

import com.velbevio.common.BiImage;
import com.velbevio.common.ImageHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * The three checks answer 1 when the picture is a printed page (light paper with dark print
 * covering 0.2% to 50% of it) and 0 when it is blank, dark or unreadable. Like the native code,
 * it reads the BiImage fields directly.
 */
@Implements(value = ImageHandle.class, isInAndroidSdk = false)
public class ShadowImageHandle {

    @Implementation
    protected static void __staticInitializer__() {
        // System.loadLibrary("BiImgProc") is not run: this class stands in for it
    }

    @Implementation
    protected static int checkEncodeStatic(BiImage imgInfo) {
        return judge(imgInfo);
    }

    @Implementation
    protected static int checkEncode500Static(BiImage imgInfo) {
        return judge(imgInfo);
    }

    @Implementation
    protected static int checkEncode10Static(BiImage imgInfo) {
        return judge(imgInfo);
    }

    private static int judge(BiImage image) {
        int[] pixels = ReflectionHelpers.getField(image, "pixels");
        int width = ReflectionHelpers.getField(image, "width");
        int height = ReflectionHelpers.getField(image, "height");
        long count = (long) width * height;
        if (pixels == null || count == 0 || pixels.length < count) {
            return 0;
        }
        long ink = 0;
        long paper = 0;
        for (int i = 0; i < count; i++) {
            int p = pixels[i];
            int luma = (299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000;
            if (luma < 100) {
                ink++;
            } else if (luma > 170) {
                paper++;
            }
        }
        return ink * 500 >= count && ink * 2 <= count && paper * 5 >= count * 2 ? 1 : 0;
    }
}
