/*
 * DoImageToDitherAsyncTask calls it on the main thread once its dialog is dismissed, and the
 * script is the raster in Base64.
 */
package cn.quavero.gtx.listener;

import android.graphics.Bitmap;

/**
 * The dithered image and its print script, with code 1, or null and null with the failure code.
 */
public interface OnImageToDitherListener {
    void returnResult(Bitmap bitmap, String script, int code);
}
