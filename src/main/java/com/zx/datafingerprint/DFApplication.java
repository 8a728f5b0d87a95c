/*
 * Saves the application context at start-up so static helpers such as SharedPreferenceUtils can
 * reach it. getAppContext returns null until onCreate has run.
 */
package com.zx.datafingerprint;

import android.app.Application;
import android.content.Context;

public class DFApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
