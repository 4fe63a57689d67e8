/*
 * Decodes a paper info payload: [0x80, 0x01] gives 384 dots, and fewer than two bytes throws
 * ArrayIndexOutOfBoundsException.
 */
package cn.quavero.gtx.util;

/**
 * Reads a paper info reply.
 */
public class ReplyParser {
    /**
     * The paper width in dots: the reply's first two bytes, low byte first.
     */
    public static int paperWidth(byte[] paperReply) {
        return (paperReply[0] & 0xFF) | (paperReply[1] & 0xFF) << 8;
    }
}
