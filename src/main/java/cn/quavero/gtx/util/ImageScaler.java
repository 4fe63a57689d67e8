/*
 * Fits bitmaps to the printer's dot width.
 */
package cn.quavero.gtx.util;

import android.graphics.Bitmap;

/**
 * Scales images for the printer.
 */
public class ImageScaler {
    /**
     * The bitmap scaled to pixelW dots wide, its height in proportion.
     */
    public static Bitmap scaleToWidth(Bitmap bitmap, int pixelW) {
        // The float keeps the fraction: 1000×500 scaled to 384 dots gives 192 rows, and a 4000×2
        // strip would round to 0, so at least one row is kept.
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * pixelW / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, pixelW, height, true);
    }
}
