package cn.quavero.gtx.util;

import java.io.ByteArrayOutputStream;

/**
 * Request bodies, and arrays joined into one.
 */
public class d {
    /**
     * The device info request.
     */
    public static byte[] a() {
        return new byte[]{0};
    }

    /**
     * The paper info request.
     */
    public static byte[] b() {
        return new byte[]{1};
    }

    /**
     * The arrays joined in their order.
     */
    public static byte[] a(byte[]... arrays) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            joined.write(array, 0, array.length);
        }
        return joined.toByteArray();
    }
}
