/*
 * Thin wrappers over android.util.Log at the debug, info, warn and error levels.
 */
package com.ssd.utils;

import android.util.Log;

/**
 * The SDK's log: each line goes to the Android log under its tag.
 */
public final class Logger {
    private Logger() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * The throwable's toString becomes the message and its stack trace is attached; a null
     * throwable logs the text "null".
     */
    public static void d(String tag, Throwable throwable) {
        Log.d(tag, String.valueOf(throwable), throwable);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable), throwable);
    }
}
