/*
 * Runs ImageHandle.checkEncodeStatic on a BiImage in the background, then reports the result to
 * the listener in onPostExecute. On success the listener gets the boolean onDecodeSuccess overload
 * with the bitmap given at construction.
 */
package com.hn.df.decode.scaning.decode;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.velbevio.common.BiImage;
import com.velbevio.common.ImageHandle;

public class DecodeDataThread extends AsyncTask<Void, Void, Boolean> {

    private BiImage image;

    /**
     * Set by cancel() before the task is cancelled, so onPostExecute skips every listener callback
     * once cancel() has been called.
     */
    private boolean cancelled = false;

    private DecodeDataListener listener;
    private Bitmap bitmap;

    public DecodeDataThread(BiImage image,Bitmap bitmap, DecodeDataListener listener) {
        this.image = image;
        this.listener = listener;
        this.bitmap = bitmap;
    }

    public void cancel() {
        this.cancelled = true;
        super.cancel(true);
    }

    @Override
    public Boolean doInBackground(Void... params) {
        int retCode = ImageHandle.checkEncodeStatic(image);
        // Only a code of exactly 1 counts as success; any other value, including other positive
        // ones, reaches onDecodeFailed.
        return (retCode == 1);
    }

    @Override
    public void onPostExecute(Boolean ret) {
        if (listener != null && !cancelled) {
            if (ret) {
                listener.onDecodeSuccess(ret,bitmap);
            } else {
                listener.onDecodeFailed();
            }
        }
    }
}
