/*
 * jobData encodes a job's elements into one byte array, and print cuts it into numbered packets
 * written through BluetoothUtil, which adds its own length frame. The interrupted flag is the only
 * shared state: print clears it at the start and checks it before each packet.
 */
package cn.quavero.gtx.util;

import android.util.Base64;

import cn.quavero.gtx.GTXScripElement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sends a print job in packets: [3, seq low, seq high, total low, total high, data...], at most
 * 512 data bytes each, seq counted from 1.
 */
public class PrintSender {
    static final int PACKET_DATA_LEN = 512;
    /**
     * Set on a failed receipt: the rest of the job is not sent. Each new job clears it.
     */
    public static volatile boolean interrupted;

    public static void print(List<GTXScripElement> elements) {
        interrupted = false;
        byte[] job = jobData(elements);
        // Rounds up: 1100 bytes give 3 packets of 512, 512 and 76 data bytes, and an empty job
        // gives 0 and sends nothing.
        int total = (job.length + PACKET_DATA_LEN - 1) / PACKET_DATA_LEN;
        for (int seq = 1; seq <= total && !interrupted; seq++) {
            int from = (seq - 1) * PACKET_DATA_LEN;
            byte[] head = new byte[]{3, (byte) seq, (byte) (seq >> 8), (byte) total, (byte) (total >> 8)};
            BluetoothUtil.getInstance().write(ByteUtil.concat(head, Arrays.copyOfRange(job, from, Math.min(job.length, from + PACKET_DATA_LEN))));
        }
    }

    /**
     * A job's data, element after element: text as [1, flags, length low, length high, UTF-8]
     * (flags bit 0 bold, bit 1 underline), an image as [5, its script decoded from Base64].
     */
    static byte[] jobData(List<GTXScripElement> elements) {
        List<byte[]> parts = new ArrayList<>();
        for (GTXScripElement element : elements) {
            if (element.getType() == 1) {
                byte[] text = element.getContent().getBytes(StandardCharsets.UTF_8);
                int flags = (element.isBold() ? 1 : 0) | (element.isUnderline() ? 2 : 0);
                // The length counts UTF-8 bytes, not characters: "hello" bold and underlined gives
                // [1, 3, 5, 0], then its 5 bytes.
                parts.add(new byte[]{1, (byte) flags, (byte) text.length, (byte) (text.length >> 8)});
                parts.add(text);
            } else if (element.getType() == 5) {
                parts.add(new byte[]{5});
                // This decode accepts the unwrapped text ScriptEncoder produces.
                parts.add(Base64.decode(element.getContent(), Base64.DEFAULT));
            }
        }
        return ByteUtil.concat(parts.toArray(new byte[0][]));
    }
}
