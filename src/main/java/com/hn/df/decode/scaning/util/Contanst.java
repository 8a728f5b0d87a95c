/*
 * Shared constants: an album request code, two durations (200 and 10 * 1000), and string keys for
 * a result and a bitmap.
 */
package com.hn.df.decode.scaning.util;

public class Contanst {

    public static final int REQUEST_CODE_ALBUM = 0;
    public static final long VIBRATE_DURATION = 200L;
    public static final String EXTRA_RESULT = "result";
    public static final long TIMEOUT = 10 * 1000;
    public static final String EXTRA_BITMAP = "bitmap";



}
