// Stand-in for the device's MediaStore.Images.Media.getBitmap (Robolectric's gives a blank bitmap): decodes the picture behind the URI.
package shadow.scanner;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a file:// or content:// URI through the content resolver and decodes it with
 * BitmapFactory, as the device does; a stream that is not a picture is an IOException.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
        try (InputStream in = cr.openInputStream(url)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // Android's own getBitmap returns null for a stream it cannot decode; this stub throws
            // instead.
            if (bitmap == null) {
                throw new IOException("not a picture: " + url);
            }
            return bitmap;
        }
    }
}
