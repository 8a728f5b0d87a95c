/*
 * Static logger that prefixes each message with the caller's simple class name and method name.
 * Every call appends the line to a dated text file in a log folder under external storage. When
 * ENABLED is true, it also sends the line to logcat under one tag. The file name is chosen on the
 * first write and kept for the life of the process, so logging past midnight keeps using the
 * earlier day's file.
 */
package com.hn.df.decode.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtil {
    private static final String TAG = "LogUtil";
    /**
     * 日志开关
     */
    private static final boolean ENABLED = true;
    /**
     * Resolved once, when the class is loaded.
     */
    private static final String logDir =
            Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "log" + File.separator;
    private static String fileName = null;
    private static boolean append = true;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    private static String withCaller(String message) {
        // Index 2 skips withCaller itself and the public level method, which reaches the code that
        // called, for example, d(). This holds only while withCaller is called directly from those
        // one-level wrappers.
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String className = caller.getClassName();
        // Keeps the text after the last dot. For example, com.x.MainActivity with onCreate gives
        // "MainActivity.onCreate(): msg", and a nested class keeps its Outer$Inner form.
        return className.substring(className.lastIndexOf(".") + 1)
                + "." + caller.getMethodName() + "(): " + message;
    }

    /**
     * The file write happens before the ENABLED check, so lines reach the file even when logcat
     * output is switched off.
     */
    public static void d(String message) {
        String line = withCaller(message);
        writeToFile("d", line);
        if (ENABLED) {
            Log.d(TAG, line);
        }
    }

    public static void e(String message) {
        String line = withCaller(message);
        writeToFile("e", line);
        if (ENABLED) {
            Log.e(TAG, line);
        }
    }

    public static void i(String message) {
        String line = withCaller(message);
        writeToFile("i", line);
        if (ENABLED) {
            Log.i(TAG, line);
        }
    }

    public static void println(String message) {
        String line = withCaller(message);
        writeToFile("println", line);
        if (ENABLED) {
            // Priority 4 is Log.INFO.
            Log.println(4, TAG, line);
        }
    }

    public static void v(String message) {
        String line = withCaller(message);
        writeToFile("v", line);
        if (ENABLED) {
            Log.v(TAG, line);
        }
    }

    public static void w(String message) {
        String line = withCaller(message);
        writeToFile("w", line);
        if (ENABLED) {
            Log.e(TAG, line);
        }
    }

    public static void wtf(String message) {
        String line = withCaller(message);
        writeToFile("wtf", line);
        if (ENABLED) {
            Log.wtf(TAG, line);
        }
    }

    private static void writeToFile(String level, String content) {
        // Computed lazily on the first write and then reused for every later line.
        if (fileName == null) {
            fileName = dateFormat.format(new Date(System.currentTimeMillis())) + ".txt";
        }
        File logFile = new File(logDir + fileName);
        // The prefix uses the same date-only pattern, so each line carries the day but no time of
        // day.
        String curtTime = dateFormat.format(new Date(System.currentTimeMillis()));
        String lineContent = curtTime + "==" + level + "==" + content;
        try {
            if (!logFile.exists()) {
                File parentDir = logFile.getParentFile();
                // Creates the log directory on first use; failures here or in createNewFile are
                // caught below.
                parentDir.mkdirs();
                logFile.createNewFile();
            }
            // The file is opened, written and closed on every call. With append true, each line
            // goes to the end of the file.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, append), StandardCharsets.UTF_8));
            writer.write(lineContent);
            writer.newLine();
            writer.flush();
            writer.close();
            if (append == false) {
                append = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
