/*
 * Runs barcode checks on Android bitmaps through one shared decoder. Each decode method follows
 * the same path: it refuses when DFDecodeTool.isAllowed() returns true, and it rejects a null
 * bitmap with an error message. Otherwise it converts the bitmap's pixels into a BiImage, passes
 * that to an ImageHandle check, reports the outcome to the optional listener and returns the
 * check's number. The listener lives in the single instance, so a listener set by one caller
 * receives results from every caller's decodes.
 */
package app.scan.decode;

import android.graphics.Bitmap;

import com.hn.df.decode.scaning.decode.DFDecodeTool;
import com.hn.df.decode.scaning.decode.DecodeDataListener;
import com.velbevio.common.BiImage;
import com.velbevio.common.ImageHandle;

/**
 * 图片解码工具类
 * Image Decode Utility Class
 */
public class BarcodeDecoder {

    private DecodeDataListener decodeListener = null;
    /**
     * Created on the first getInstance call and kept in a static field, along with its listener.
     */
    private static BarcodeDecoder instance;

    private BarcodeDecoder() {
        // Singleton pattern - use getInstance()
    }

    public static BarcodeDecoder getInstance() {
        if (instance == null) {
            instance = new BarcodeDecoder();
        }
        return instance;
    }

    /**
     * Copies every ARGB pixel row by row, with the width as stride, into an int array of width
     * times height, and tags it as 3 channels at depth 24. The pixel array carries the image, not
     * setData.
     */
    private BiImage toBiImage(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];

        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        BiImage bmImg = new BiImage();
        bmImg.setChannel(3);
        bmImg.setData(null);
        bmImg.setPixels(pixels);
        bmImg.setDept(24);
        bmImg.setHeight(bitmap.getHeight());
        bmImg.setWidth(bitmap.getWidth());
        return bmImg;
    }

    /**
     * Returns 0 both when refused and for a null bitmap. Otherwise it returns the ImageHandle
     * result, and only values above 0 count as success, which passes the value and the bitmap to
     * the listener.
     */
    public int decodeEncode10(Bitmap bitmap) {
        if (DFDecodeTool.isAllowed()) {
            if (decodeListener != null) {
                decodeListener.onDecodeFailed();
            }
            return 0;
        }
        if (bitmap == null) {
            if (decodeListener != null) {
                decodeListener.onDecodeFailed();
            }
            DFDecodeTool.setErrorMessage("输入图片错误！");
            return 0;
        }

        int i = ImageHandle.checkEncode10Static(toBiImage(bitmap));
        if (decodeListener != null) {
            if (i > 0)
                decodeListener.onDecodeSuccess(i, bitmap);
            else {
                decodeListener.onDecodeFailed();
            }
        }
        return i;
    }

    public int decodeEncode500(Bitmap bitmap) {
        if (DFDecodeTool.isAllowed()) {
            if (decodeListener != null) {
                decodeListener.onDecodeFailed();
            }
            return 0;
        }
        if (bitmap == null) {
            if (decodeListener != null) {
                decodeListener.onDecodeFailed();
            }
            DFDecodeTool.setErrorMessage("输入图片错误！");
            return 0;
        }
        int i = ImageHandle.checkEncode500Static(toBiImage(bitmap));
        if (decodeListener != null) {
            if (i > 0)
                decodeListener.onDecodeSuccess(i, bitmap);
            else {
                decodeListener.onDecodeFailed();
            }
        }
        return i;
    }

    public void setDecodeListener(DecodeDataListener decodelistener) {
        this.decodeListener = decodelistener;
    }

    /**
     * Uses the same gates as decodeEncode10, but on success it reports true to the listener
     * instead of the number. For an int, i >= 1 is the same test as i > 0.
     */
    public int decodeStatic(Bitmap bitmap) {
        if (DFDecodeTool.isAllowed()) {
            if (decodeListener != null) {
                decodeListener.onDecodeFailed();
            }
            return 0;
        }
        if (bitmap == null) {
            if (decodeListener != null) {
                decodeListener.onDecodeFailed();
            }
            DFDecodeTool.setErrorMessage("输入图片错误！");
            return 0;
        }
        int i = ImageHandle.checkEncodeStatic(toBiImage(bitmap));
        if (decodeListener != null) {
            if (i >= 1)
                decodeListener.onDecodeSuccess(true, bitmap);
            else
                decodeListener.onDecodeFailed();
        }
        return i;
    }
}
