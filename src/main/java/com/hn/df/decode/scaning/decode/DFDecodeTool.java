/*
 * Wraps a decoder obtained from BarcodeDecoder.getInstance() and exposes three Bitmap decode
 * methods that differ only in which decoder method runs. Each one first calls checkInput. If the
 * decoder or bitmap is missing, checkInput notifies the listener and the method returns 0.
 * Otherwise the method registers the listener on the decoder and returns the decoder's code. For a
 * code of 0 or less it also records a failure message. The message and the lock flag are static,
 * so all instances share them.
 */
package com.hn.df.decode.scaning.decode;

import app.scan.decode.BarcodeDecoder;

import android.content.Context;
import android.graphics.Bitmap;

public class DFDecodeTool {

    private BarcodeDecoder decoder;

    /**
     * Every constructor sets this flag and nothing in the class clears it, so isAllowed returns
     * false once any instance has been built.
     */
    private static boolean locked = false;
    /**
     * Shared by all instances and overwritten by checkInput, the decode methods and
     * setErrorMessage; getErroMessage returns whatever was written last.
     */
    private static String errorMessage = "";

    public DFDecodeTool(Context context, String licCode) {

        locked = true;
        decoder = BarcodeDecoder.getInstance();

    }

    /**
     * Returns true when the input is rejected, and callers then stop and return 0. A null decoder
     * leaves errorMessage as it was, while a null bitmap overwrites it. The listener, if given,
     * gets onDecodeFailed in both cases.
     */
    private boolean checkInput(Bitmap bmpPrint,DecodeDataListener listener){
        if (decoder == null ) {
            if (listener != null){
                listener.onDecodeFailed();
            }
            return true;
        }
        if (bmpPrint == null) {
            errorMessage = "输入图片有误!";
            if (listener != null){
                listener.onDecodeFailed();
            }
            return true;
        }
        return false;
    }

    public static boolean isAllowed() {
        return !locked;
    }

    public static void setErrorMessage(String msg) {
        errorMessage = msg;
    }

    //静态核对
    public int decodeBitmap(Bitmap bmpPrint, DecodeDataListener listener) {
        if (checkInput(bmpPrint,listener)){
            return 0;
        }

        // The listener is set before decoding so the decoder can report through it, and it stays
        // registered on the decoder after this call returns.
        decoder.setDecodeListener(listener);
        int ret = decoder.decodeStatic(bmpPrint);
        // Only results of 0 or below set the message, so after a positive result getErroMessage
        // still returns whatever message was stored earlier.
        if (ret <= 0) errorMessage = "验证未通过!";
        return ret;
    }

    public int decodeBitmapPlanB(Bitmap bmpPrint, DecodeDataListener listener) {

        if (checkInput(bmpPrint,listener)){
            return 0;
        }

        decoder.setDecodeListener(listener);
        int ret = decoder.decodeEncode10(bmpPrint);
        if (ret <= 0) errorMessage = "验证未通过!";
        return ret;
    }

    public int decodeBitmapPlanD(Bitmap bmpPrint, DecodeDataListener listener) {

        if (checkInput(bmpPrint,listener)){
            return 0;
        }

        decoder.setDecodeListener(listener);
        int ret = decoder.decodeEncode500(bmpPrint);
        if (ret <= 0) errorMessage = "验证未通过!";
        return ret;
    }

    public String getErroMessage() {
        return errorMessage;
    }

}
