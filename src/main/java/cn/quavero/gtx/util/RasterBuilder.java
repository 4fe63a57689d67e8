/*
 * Packs a bitmap into a 1-bit raster behind a three-byte header, using gray to decide each dot;
 * DoImageSync builds its scripts from it.
 */
package cn.quavero.gtx.util;

import android.graphics.Bitmap;

/**
 * Builds an image's 1-bit raster: [width in bytes, height low, height high, rows...], each row
 * width-in-bytes long, the leftmost dot in the highest bit, 1 for black: a dot darker than the
 * middle gray.
 */
public class RasterBuilder {
    public byte[] build(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rounds up to whole bytes: 384 dots give 48, and 10 dots give 2 with the last 6 bits of
        // each row left 0. The width byte holds up to 255, that is 2040 dots.
        int widthBytes = (width + 7) / 8;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] raster = new byte[3 + widthBytes * height];
        raster[0] = (byte) widthBytes;
        raster[1] = (byte) height;
        raster[2] = (byte) (height >> 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (gray(pixels[y * width + x]) < 128) {
                    // Dot x sets bit 0x80 >> x % 8 of byte x / 8, so x = 10 sets 0x20 in the row's
                    // second byte.
                    raster[3 + y * widthBytes + x / 8] |= 0x80 >> (x % 8);
                }
            }
        }
        return raster;
    }

    /**
     * The gray level of a colour, 0 black to 255 white; a transparent dot is white.
     */
    public static int gray(int color) {
        if (color >>> 24 < 128) {
            return 255;
        }
        // The weights sum to 1000, so white stays 255; pure red gives 76 and prints black, while
        // pure green gives 149 and stays white.
        return (((color >> 16) & 0xFF) * 299 + ((color >> 8) & 0xFF) * 587 + (color & 0xFF) * 114) / 1000;
    }
}
