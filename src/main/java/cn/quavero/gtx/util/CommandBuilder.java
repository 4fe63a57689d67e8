/*
 * Builds request bodies whose first byte names the command.
 */
package cn.quavero.gtx.util;

/**
 * Builds the request bodies.
 */
public class CommandBuilder {
    /**
     * The setting command: [2, id, argument low byte, argument high byte].
     */
    public static byte[] buildSetting(int id, int argument) {
        // The argument goes as two bytes, low first, so only 0 to 65535 fits: 300 gives [2, id,
        // 44, 1].
        return new byte[]{2, (byte) id, (byte) argument, (byte) (argument >> 8)};
    }

    /**
     * The device info request.
     */
    public static byte[] buildDeviceInfoRequest() {
        return new byte[]{0};
    }

    /**
     * The paper info request.
     */
    public static byte[] buildPaperInfoRequest() {
        return new byte[]{1};
    }
}
