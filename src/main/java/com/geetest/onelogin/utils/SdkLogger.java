/*
 * Static logger that writes nothing until setEnabled(true) is called, since enabled starts false.
 */
package com.geetest.onelogin.utils;

import android.util.Log;

/**
 * Writes the SDK's log lines to logcat while it is enabled.
 */
public class SdkLogger {
    private static final String TAG = "OneLogin";
    /**
     * Volatile, so enabling on one thread takes effect for log calls on other threads.
     */
    private static volatile boolean enabled;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void log(String msg) {
        if (enabled) {
            Log.d(TAG, msg);
        }
    }

    public static void info(String msg) {
        info(TAG, msg);
    }

    /**
     * Lets a caller log at info level under its own tag.
     */
    public static void info(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    public static void error(String msg) {
        if (enabled) {
            Log.e(TAG, msg);
        }
    }
}
