/*
 * Thin static wrappers over android.util.Log that pass every message through String.valueOf, so a
 * null message is logged as the text null instead of failing.
 */
package com.quaravik.tuan.util;

import android.util.Log;

/**
 * Log wrapper; calls without a tag log under "KbLog".
 */
public class KbLog {

    private static final String TAG = "KbLog";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
