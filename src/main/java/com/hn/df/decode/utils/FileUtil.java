/*
 * Writes a Bitmap to a JPEG file at quality 100, creating missing parent folders first, and
 * reports failure through the return value instead of an exception.
 */
package com.hn.df.decode.utils;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    /**
     * Writes the bitmap as a JPEG to path, creating its folder first. Returns false when the file
     * cannot be written.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            // The result of mkdirs is not checked; if the folder is still missing, opening the
            // stream below throws and false is returned.
            dir.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // compress returns false when it cannot encode; the stream is closed in the finally
            // block either way.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e("FileUtil", "saveBitmap " + path + ": " + e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e("FileUtil", "close " + path + ": " + e);
                }
            }
        }
    }
}
