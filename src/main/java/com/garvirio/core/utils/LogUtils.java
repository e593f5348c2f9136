package com.garvirio.core.utils;

import android.util.Log;

/**
 * Log helper of the core layer. Each call goes to android.util.Log under the caller's tag.
 */
public final class LogUtils {

    private LogUtils() {
    }

    /**
     * Tag and message pass to android.util.Log unchanged.
     */
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
