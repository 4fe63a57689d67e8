/*
 * Maps a to info, c to warn and e to error, adding nothing to the message.
 */
package cn.quavero.gtx.util;

/**
 * The short name that the licence check in GTX logs through; each call goes to LogUtil.
 */
public class k {
    public static void a(String msg) {
        LogUtil.info(msg);
    }

    public static void c(String msg) {
        LogUtil.warn(msg);
    }

    public static void e(String msg) {
        LogUtil.error(msg);
    }
}
