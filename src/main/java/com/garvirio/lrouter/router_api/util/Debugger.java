package com.garvirio.lrouter.router_api.util;

import android.util.Log;

/**
 * Log of the router. A message with arguments is a String.format pattern; one without is logged as
 * it is, so a '%' in it is harmless.
 */
public final class Debugger {
    private static final String TAG = "LRouter";

    private Debugger() {
    }

    /**
     * t logs at verbose level. With args, msg is a String.format pattern, so a pattern that
     * doesn't fit its args throws IllegalFormatException.
     */
    public static void t(String msg, Object... args) {
        Log.v(TAG, format(msg, args));
    }

    public static void i(String msg, Object... args) {
        Log.i(TAG, format(msg, args));
    }

    public static void w(String msg, Object... args) {
        Log.w(TAG, format(msg, args));
    }

    public static void e(String msg, Object... args) {
        Log.e(TAG, format(msg, args));
    }

    /**
     * A fault the router lives through: logged as an error, never thrown.
     */
    public static void fatal(String msg) {
        Log.e(TAG, msg);
    }

    public static void fatal(Throwable t) {
        Log.e(TAG, "fatal", t);
    }

    /**
     * Null or empty args return msg untouched, so t("50%") logs "50%" as it is.
     */
    private static String format(String msg, Object... args) {
        return args == null || args.length == 0 ? msg : String.format(msg, args);
    }
}
