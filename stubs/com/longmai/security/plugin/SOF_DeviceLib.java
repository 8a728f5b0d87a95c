// Stand-in for the Longmai mToken SDK (not served): device functions over tokens described by files <files dir>/mtoken/<device>.properties.
package com.longmai.security.plugin;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * A token file holds "type" (the driver type it answers to, "0" TF/SD card, "2" Bluetooth),
 * "apps" (comma list), and per application "app.NAME.pin", "app.NAME.retry",
 * "app.NAME.containers", and per container "con.NAME.type", ".state", ".flag", ".aa", ".sa".
 * Error codes are those of the SDK (7 invalid connection, 9 no driver, 12 no device, 13 connect
 * failed, 16 authentication failed).
 */
public class SOF_DeviceLib {

    static final int ERR_CONNECTION = 7;
    static final int ERR_DRIVER = 9;
    static final int ERR_NO_DEVICE = 12;
    static final int ERR_CONNECT = 13;
    static final int ERR_AUTH = 16;

    private static final List<String> DRIVERS = Arrays.asList(
            "com.longmai.security.plugin.driver.tf.TFDriver",
            "com.longmai.security.plugin.driver.ble.BLEDriver");

    private static File tokenDir;
    private static String driverType;
    private static Properties connected;
    static int lastError;

    public static int SOF_LoadLibrary(Context context, String type, String name, String driverClass,
                                      String algorithm, String[] extra) {
        if (!DRIVERS.contains(driverClass)) {
            return fail(ERR_DRIVER);
        }
        tokenDir = new File(context.getFilesDir(), "mtoken");
        driverType = type;
        return 0;
    }

    public static int SOF_EnumDevices(Context context, List<String> devices) {
        if (tokenDir == null) {
            return fail(ERR_DRIVER);
        }
        File[] files = tokenDir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                String name = f.getName();
                if (name.endsWith(".properties") && driverType.equals(load(f).getProperty("type"))) {
                    devices.add(name.substring(0, name.length() - ".properties".length()));
                }
            }
        }
        return devices.isEmpty() ? fail(ERR_NO_DEVICE) : 0;
    }

    public static int SOF_Connect(String deviceName, String param) {
        File f = tokenDir == null ? null : new File(tokenDir, deviceName + ".properties");
        if (f == null || !f.isFile()) {
            return fail(ERR_CONNECT);
        }
        connected = load(f);
        return 0;
    }

    public static int SOF_Disconnect() {
        connected = null;
        return 0;
    }

    public static int SOF_EnumApplication(List<String> apps) {
        if (connected == null) {
            return fail(ERR_CONNECTION);
        }
        apps.addAll(split(connected.getProperty("apps")));
        return 0;
    }

    public static SOF_AppLib SOF_GetInstance(String appName) {
        if (connected == null) {
            fail(ERR_CONNECTION);
            return null;
        }
        if (!split(connected.getProperty("apps")).contains(appName)) {
            fail(ERR_NO_DEVICE);
            return null;
        }
        return new SOF_AppLib(connected, appName);
    }

    public static int SOF_GetLastError() {
        return lastError;
    }

    static int fail(int code) {
        lastError = code;
        return code;
    }

    static List<String> split(String list) {
        return list == null || list.isEmpty() ? Arrays.<String>asList() : Arrays.asList(list.split(","));
    }

    private static Properties load(File f) {
        Properties p = new Properties();
        try {
            InputStream in = new FileInputStream(f);
            try {
                p.load(new InputStreamReader(in, "UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            fail(ERR_CONNECT);
        }
        return p;
    }
}
