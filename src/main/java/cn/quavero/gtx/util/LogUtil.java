/*
 * Wraps android.util.Log at four levels under one tag, so all of the SDK's messages can be
 * filtered together.
 */
package cn.quavero.gtx.util;

import android.util.Log;

/**
 * The SDK's logger, under the tag GTXLog.
 */
public class LogUtil {
    static final String TAG = "GTXLog";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
