/*
 * Loads the engine's native libraries into the process, with one static flag per set so that later
 * calls return at once after a success. A failure is logged and rethrown unchecked. The flag is
 * set only after every library in its set has loaded, so the next call tries the whole set again.
 */
package com.sydanor.pdf.core;

import android.util.Log;

public final class SPJNIInitializer {
    private static boolean initialized = false;
    private static final String LOG_TAG = "SPJNIInitializer";
    private static boolean ofdInitialized = false;

    public static native boolean nativeJNICopyRight(String str, String str2);

    public static void load() {
        if (!initialized) {
            try {
                // The engine library is loaded ahead of its JNI binding library.
                System.loadLibrary("istylepdfengine");
                System.loadLibrary("istylepdfengine-jni");
                initialized = true;
            } catch (Throwable e) {
                Log.e(LOG_TAG, "Native library cannot be loaded: ", e);
                throw new RuntimeException(e);
            }
        }
    }

    public static void loadOFDSo() {
        if (!ofdInitialized) {
            try {
                System.loadLibrary("gnustl_shared");
                System.loadLibrary("KGDoc.Fix");
                System.loadLibrary("oes");
                ofdInitialized = true;
            } catch (Throwable th) {
                Log.e(LOG_TAG, "Native library cannot be loaded: ", th);
                throw new RuntimeException(th);
            }
        }
    }
}
