/*
 * Turns a Date into text using a pattern chosen by the caller.
 */
package com.almetix.iapppdf.signature;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /** Formats a date with the given SimpleDateFormat pattern in the default time zone. */
    public static String format(Date date, String pattern) {
        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe.
        return new SimpleDateFormat(pattern).format(date);
    }
}
