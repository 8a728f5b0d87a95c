/*
 * Callback for decode outcomes: a failure, or a success carrying an int or boolean code together
 * with a bitmap.
 */
package com.hn.df.decode.scaning.decode;

import android.graphics.Bitmap;

public interface DecodeDataListener {

    void onDecodeSuccess(int ret, Bitmap map);

    void onDecodeFailed();

    void onDecodeSuccess(boolean ret, Bitmap map);
}
