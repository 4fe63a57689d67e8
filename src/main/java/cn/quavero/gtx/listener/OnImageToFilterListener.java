/*
 * DoImageToFilterAsyncTask calls it on the main thread, and the filtered image's script is not
 * passed on.
 */
package cn.quavero.gtx.listener;

import android.graphics.Bitmap;

/**
 * The filtered image, with code 1, or null with the failure code.
 */
public interface OnImageToFilterListener {
    void returnResult(Bitmap bitmap, int code);
}
