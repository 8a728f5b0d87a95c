package com.almetix.iapppdf.signature;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

    /**
     * Formats a date with the given SimpleDateFormat pattern in UTC+8, the zone Asn1GMSealDecode
     * reads seal dates in, so that a seal date comes back with its own digits.
     */
    public static String format(Date date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return format.format(date);
    }
}
