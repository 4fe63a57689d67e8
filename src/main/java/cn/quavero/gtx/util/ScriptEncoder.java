/*
 * Base64 without line breaks, so a script is one line of text, which PrintSender.jobData decodes
 * back.
 */
package cn.quavero.gtx.util;

import android.util.Base64;

/**
 * Turns a raster into its print script.
 */
public class ScriptEncoder {
    public static String encode(byte[] raster) {
        return Base64.encodeToString(raster, Base64.NO_WRAP);
    }
}
