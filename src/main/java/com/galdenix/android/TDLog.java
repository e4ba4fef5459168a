/*
 * Logs SDK messages to Android's Log under one tag; debug and info messages are formatted only
 * when arguments are given.
 */
package com.galdenix.android;

import android.util.Log;

/**
 * The SDK's log, written to {@link Log} under one tag.
 */
public final class TDLog {
    private static final String TAG = "GaldeNix";

    private TDLog() {
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String msg, Throwable t) {
        Log.w(TAG, msg, t);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    private static String format(String format, Object... args) {
        // With no arguments the text is used as is, so a message holding % is logged verbatim
        // instead of being parsed as a format. With arguments, String.format applies and throws on
        // a mismatched pattern.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
