package cn.quavero.gtx.util;

import android.util.Base64;

/**
 * Turns a raster into its print script.
 */
public class b {
    public static String a(byte[] raster) {
        return Base64.encodeToString(raster, Base64.NO_WRAP);
    }
}
