/*
 * Keeps one plain toast and one positioned toast and reuses them instead of creating a new toast
 * per call. Showing either kind first cancels the other. Both show methods share lastMessage and
 * the two timestamps, so a message shown through one affects repeat handling in the other.
 */
package com.almetix.iapppdf.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 主要用于避免多次重复点击造成Toast信息重复创建的问题，复用已创建的Toast
 */
public class ToastUtils {
    /**
     * Created on the first showToast call and reused afterwards; cancelToast hides it.
     */
    private static Toast toast;
    private static Toast gravityToast;
    /**
     * Text last set on a reused toast; a different message replaces the text and is shown.
     */
    private static String lastMessage;
    private static long lastToastTime;
    private static long currentToastTime;

    public static void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }
    public static void cancelToast2() {
        if (gravityToast != null) {
            gravityToast.cancel();
        }
    }

    public static void showToast(Context context, final String message){
        cancelToast2();
        // The first call creates and shows the toast; later calls only replace the text of the
        // existing instance.
        if(toast==null){
            toast = Toast.makeText(context,message, Toast.LENGTH_SHORT);
            toast.show();
            lastToastTime= System.currentTimeMillis();
        }else{
            currentToastTime=System.currentTimeMillis();
            // A repeated message is shown again only when the current time is later than
            // lastToastTime.
            if(message.equals(lastMessage)){
                if(currentToastTime-lastToastTime>0){
                    toast.setText(message);
                    toast.show();
                }
            }else{
                lastMessage=message;
                toast.setText(message);
                toast.show();
            }
        }
        lastToastTime=currentToastTime;
    }
    public static void showToastByGravity(Context context, final String message,int gravity,int xOffset,int yOffset){
        cancelToast();
        if(gravityToast==null){
            gravityToast = Toast.makeText(context,message, Toast.LENGTH_SHORT);
            gravityToast.setGravity(gravity, xOffset, yOffset);
            gravityToast.show();
            lastToastTime= System.currentTimeMillis();
        }else{
            currentToastTime=System.currentTimeMillis();
            if(message.equals(lastMessage)){
                if(currentToastTime-lastToastTime>0){
                    gravityToast.setText(message);
                    // Gravity is set again on each reuse, so new offsets take effect on an
                    // existing toast.
                    gravityToast.setGravity(gravity, xOffset, yOffset);
                    gravityToast.show();
                }
            }else{
                lastMessage=message;
                gravityToast.setText(message);
                gravityToast.setGravity(gravity, xOffset, yOffset);
                gravityToast.show();
            }
        }
        lastToastTime=currentToastTime;
    }
}
