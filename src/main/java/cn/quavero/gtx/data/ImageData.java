/*
 * Carries a processed bitmap and the Base64 script of its raster from DoImageSync to the image
 * tasks, which hand both to their listeners.
 */
package cn.quavero.gtx.data;

import android.graphics.Bitmap;

/**
 * A processed image and its print script.
 */
public class ImageData {
    Bitmap bitmap;
    String script;

    public ImageData(Bitmap bitmap, String script) {
        this.bitmap = bitmap;
        this.script = script;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getScript() {
        return script;
    }
}
