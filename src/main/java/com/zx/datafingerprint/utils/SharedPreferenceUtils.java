/*
 * Static get and put overloads for boolean, long and String values, all in one private preferences
 * file named datafingerprint. The file is reached through DFApplication's context, so these
 * helpers work only after the application has started. Writes use apply, which updates memory at
 * once and writes to disk in the background.
 */
package com.zx.datafingerprint.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zx.datafingerprint.DFApplication;

public class SharedPreferenceUtils {
    private static final String NAME = "datafingerprint";

    private static SharedPreferences getPreferences() {
        return DFApplication.getAppContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * A getter returns defValue when the key is missing. A key stored under a different type
     * throws ClassCastException.
     */
    public static boolean getValue(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static long getValue(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }

    public static String getValue(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void putValue(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static void putValue(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public static void putValue(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }
}
