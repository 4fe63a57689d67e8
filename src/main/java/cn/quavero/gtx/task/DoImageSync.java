/*
 * Turns a bitmap into a black-and-white or gray image plus the Base64 script of its raster. levels
 * reads each dot's gray level, applying brightness and contrast where asked. The public methods
 * map levels to colours, and imageData builds the bitmap, raster and script. Everything runs on
 * the calling thread.
 */
package cn.quavero.gtx.task;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;

import cn.quavero.gtx.data.ImageData;
import cn.quavero.gtx.common.ImageFilterParams;
import cn.quavero.gtx.util.ImageScaler;
import cn.quavero.gtx.util.RasterBuilder;
import cn.quavero.gtx.util.ScriptEncoder;

/**
 * Image processing for the printer, on the caller's thread. Each result comes with its print
 * script.
 */
public class DoImageSync {
    static final int BLACK = 0xFF000000, WHITE = 0xFFFFFFFF;

    /**
     * Scales the image to deviceImgPixel dots wide, applies the gray filter where useGrayFilter
     * asks for it, then diffuses the error (Floyd-Steinberg) to black and white.
     */
    public static ImageData doImageDither(Context context, Bitmap bitmap, Dialog pd, int deviceImgPixel, boolean useGrayFilter) {
        Bitmap image = ImageScaler.scaleToWidth(bitmap, deviceImgPixel);
        int width = image.getWidth();
        int height = image.getHeight();
        // levels is changed in place: errors pushed forward land on dots not yet visited, so
        // values may leave 0 to 255 and still compare correctly against 128.
        int[] levels = levels(image, useGrayFilter);
        int[] pixels = new int[levels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = y * width + x;
                // The error is the level minus the chosen 0 or 255. Level 100 goes black with
                // error 100, giving the right dot 43, below-left 18, below 31 and below-right 6,
                // with 2 lost to integer division. Level 200 goes white with error -55, and its
                // shares truncate toward zero.
                int error = levels[p] < 128 ? levels[p] : levels[p] - 255;
                pixels[p] = levels[p] < 128 ? BLACK : WHITE;
                // These checks keep the shares inside the image: the last column passes nothing
                // right, the last row nothing down, and the first column nothing down-left.
                if (x + 1 < width) {
                    levels[p + 1] += error * 7 / 16;
                }
                if (y + 1 < height) {
                    if (x > 0) {
                        levels[p + width - 1] += error * 3 / 16;
                    }
                    levels[p + width] += error * 5 / 16;
                    if (x + 1 < width) {
                        levels[p + width + 1] += error / 16;
                    }
                }
            }
        }
        return imageData(pixels, width, height);
    }

    /**
     * Filter type 0 gray, with the brightness and contrast parameters applied; type 1 black and
     * white by the threshold parameter (ImageFilterParams).
     */
    public static ImageData doImageFilter(Context context, Bitmap bitmap, int filterType, Dialog pd) {
        // Type 1 skips brightness and contrast and only thresholds; every other type gives gray
        // with the filter applied.
        int[] pixels = levels(bitmap, filterType != 1);
        float threshold = ImageFilterParams.get(2);
        for (int p = 0; p < pixels.length; p++) {
            int level = pixels[p];
            // A gray level becomes an opaque gray, so 128 gives 0xFF808080; the script's raster
            // still thresholds it at 128.
            pixels[p] = filterType != 1 ? 0xFF000000 | level << 16 | level << 8 | level : level < threshold ? BLACK : WHITE;
        }
        return imageData(pixels, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Each dot's gray level, through the gray filter (brightness and contrast) where asked.
     */
    static int[] levels(Bitmap bitmap, boolean grayFilter) {
        float brightness = ImageFilterParams.get(0);
        float contrast = ImageFilterParams.get(1);
        int[] levels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(levels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int p = 0; p < levels.length; p++) {
            levels[p] = RasterBuilder.gray(levels[p]);
            if (grayFilter) {
                // Contrast scales the distance from 128 and brightness shifts the result, then
                // rounding and clamping keep 0 to 255. With contrast 1.5 and brightness 10, level
                // 200 gives 246, and level 220 gives 276, clamped to 255.
                levels[p] = Math.max(0, Math.min(255, Math.round((levels[p] - 128) * contrast + 128 + brightness)));
            }
        }
        return levels;
    }

    static ImageData imageData(int[] pixels, int width, int height) {
        Bitmap image = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return new ImageData(image, ScriptEncoder.encode(new RasterBuilder().build(image)));
    }
}
