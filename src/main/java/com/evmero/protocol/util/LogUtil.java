/*
 * Protocol logging through android.util.Log.
 */
package com.evmero.protocol.util;

import android.util.Log;

public class LogUtil {
    public static void log(String tag, String msg) { Log.i(tag, msg); }
    public static void i(String tag, String msg) { Log.i(tag, msg); }
    public static void d(String tag, String msg) { Log.d(tag, msg); }
    public static void w(String tag, String msg) { Log.w(tag, msg); }
    public static void e(String tag, String msg) { Log.e(tag, msg); }
}
