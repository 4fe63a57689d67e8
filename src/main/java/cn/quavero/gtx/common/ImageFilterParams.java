/*
 * Keeps the image filter parameters in one static array shared by every image task, so a set value
 * holds for all later filtering until reset copies the defaults back.
 */
package cn.quavero.gtx.common;

/**
 * The image filter parameters, by id: 0 brightness, added to each gray level (default 0);
 * 1 contrast, a factor about the middle gray (default 1); 2 the black-and-white threshold, gray
 * levels below it turn black (default 128).
 */
public class ImageFilterParams {
    static final float[] DEFAULTS = new float[]{0f, 1f, 128f};
    /**
     * A clone, so set never writes into DEFAULTS and reset always has the defaults to copy back.
     */
    static final float[] params = DEFAULTS.clone();

    /**
     * The id indexes the array, so an id outside 0 to 2 throws ArrayIndexOutOfBoundsException.
     */
    public static void set(int id, float value) {
        params[id] = value;
    }

    public static float get(int id) {
        return params[id];
    }

    /**
     * Puts every parameter back to its default.
     */
    public static void reset() {
        System.arraycopy(DEFAULTS, 0, params, 0, params.length);
    }
}
