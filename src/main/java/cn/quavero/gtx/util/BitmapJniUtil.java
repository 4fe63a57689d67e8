/*
 * resolveKey is native code whose library (libgtxkey.so) this SDK does not ship: the class loads
 * it and declares the method, with no Java body in its place, so the call fails where the library
 * is missing.
 */
package cn.quavero.gtx.util;

public class BitmapJniUtil {
    static {
        // Runs once, on the class's first use, so the library is loaded before resolveKey can be
        // called.
        System.loadLibrary("gtxkey");
    }

    public native char[] resolveKey(String key);
}
