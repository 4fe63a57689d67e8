/*
 * Uses PrintSender's job data but writes it as one framed body, with no packets and no check of
 * PrintSender.interrupted.
 */
package cn.quavero.gtx.util;

import cn.quavero.gtx.GTXScripElement;

import java.util.List;

/**
 * Sends a print job to a Cubinote printer whole, in one body: [4, job data...].
 */
public class CubinotePrintSender {
    static CubinotePrintSender cubinotePrintSender;

    public static CubinotePrintSender getInstance() {
        if (cubinotePrintSender == null) {
            cubinotePrintSender = new CubinotePrintSender();
        }
        return cubinotePrintSender;
    }

    public void print(List<GTXScripElement> elements) {
        // A frame's length is two bytes, so the job data plus the leading 4 must stay within 65535
        // bytes.
        BluetoothUtil.getInstance().write(ByteUtil.concat(new byte[]{4}, PrintSender.jobData(elements)));
    }
}
