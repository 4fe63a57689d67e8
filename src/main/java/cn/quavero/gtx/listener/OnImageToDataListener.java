/*
 * DoImageToDataAsyncTask calls it on the main thread after its dialog is dismissed, and the script
 * is Base64 text.
 */
package cn.quavero.gtx.listener;

import android.graphics.Bitmap;

/**
 * The processed image and its print script, with code 1, or null and null with the failure code.
 */
public interface OnImageToDataListener {
    void returnResult(Bitmap bitmap, String script, int code);
}
