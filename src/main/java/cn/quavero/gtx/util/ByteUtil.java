/*
 * Joins byte arrays through a ByteArrayOutputStream: [1, 2] and [3] give [1, 2, 3], and no arrays
 * give an empty one.
 */
package cn.quavero.gtx.util;

import java.io.ByteArrayOutputStream;

/**
 * Arrays joined into one.
 */
public class ByteUtil {
    /**
     * The arrays joined in their order.
     */
    public static byte[] concat(byte[]... arrays) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            joined.write(array, 0, array.length);
        }
        return joined.toByteArray();
    }
}
