package cn.quavero.gtx.util;

/**
 * Builds the setting command: [2, id, argument low byte, argument high byte].
 */
public class CommandBuilder {
    public static byte[] buildSetting(int id, int argument) {
        return new byte[]{2, (byte) id, (byte) argument, (byte) (argument >> 8)};
    }
}
