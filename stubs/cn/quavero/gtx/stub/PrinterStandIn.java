/*
 * Stand-in for the Bluetooth thermal printer, a device that is not rebuilt here. It reads the
 * frames that the SDK writes (as BluetoothUtil, PrintSender, CubinotePrintSender, CommandBuilder,
 * d, e and UpdateFwTask describe them) from an InputStream, on a thread of its own, and answers
 * each on an OutputStream. It keeps each printed job and the firmware that it took, for a test
 * to read. Tests join it to Robolectric's Bluetooth socket.
 */
package cn.quavero.gtx.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrinterStandIn {
    public volatile int version = 3, density = 2, power = 75, errorCode = 0, autoShutdown = 30, paperWidth = 384;
    public volatile boolean ledOn = true;
    /**
     * The command byte of each body received, in order.
     */
    public final List<Integer> commands = new CopyOnWriteArrayList<>();
    /**
     * Each printed job, as its elements in order.
     */
    public final List<List<Element>> jobs = new CopyOnWriteArrayList<>();
    /**
     * The firmware taken, once its end packet came; its version becomes the printer's.
     */
    public volatile byte[] firmware;

    final DataInputStream in;
    final OutputStream out;
    final Thread thread;
    final ByteArrayOutputStream job = new ByteArrayOutputStream();
    ByteArrayOutputStream firmwareTaken;
    int nextFirmwarePacket = -1, firmwareVersion;

    public PrinterStandIn(InputStream fromSdk, OutputStream toSdk) {
        in = new DataInputStream(fromSdk);
        out = toSdk;
        thread = new Thread(this::run, "printer-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        thread.interrupt();
    }

    void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                byte[] body = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
                in.readFully(body);
                answer(body);
            }
        } catch (IOException e) {
            // the link is gone
        }
    }

    void answer(byte[] body) throws IOException {
        commands.add((int) body[0]);
        switch (body[0]) {
            case 0:
                reply(0, version, density, ledOn ? 1 : 0, power, 0, errorCode, autoShutdown);
                break;
            case 1:
                reply(0, paperWidth & 0xFF, paperWidth >> 8, 0, 0, 0, 0, 0);
                break;
            case 2:
                reply(2, setting(body[1], u16(body, 2)) ? 1 : 0);
                break;
            case 3:
                if (u16(body, 1) == 1) {
                    job.reset();
                }
                job.write(body, 5, body.length - 5);
                if (u16(body, 1) < u16(body, 3)) {
                    reply(7, 2);
                } else {
                    jobs.add(elements(job.toByteArray()));
                    reply(3, body[1], body[2], body[3], body[4], 1);
                }
                break;
            case 4:
                jobs.add(elements(Arrays.copyOfRange(body, 1, body.length)));
                reply(7, 1);
                break;
            case 5:
                reply(4, body[1], body[2], firmwarePacket(body) ? 1 : 0);
                break;
        }
    }

    boolean setting(int id, int argument) {
        switch (id) {
            case 0:
            case 4:
                density = argument;
                return true;
            case 1:
                ledOn = argument == 1;
                return true;
            case 2:
                autoShutdown = argument;
                return true;
            default:
                return false;
        }
    }

    /**
     * Packet 0 opens an update ([5, 0, 0, total(2), length(4), version(4)]); the packets after it
     * carry the data in order, and one with no data ends it. A packet out of order is refused.
     */
    boolean firmwarePacket(byte[] body) {
        int number = u16(body, 1);
        if (number == 0) {
            firmwareTaken = new ByteArrayOutputStream();
            firmwareVersion = u16(body, 9) | u16(body, 11) << 16;
        } else if (number != nextFirmwarePacket) {
            return false;
        } else if (body.length > 3) {
            firmwareTaken.write(body, 3, body.length - 3);
        } else {
            firmware = firmwareTaken.toByteArray();
            version = firmwareVersion;
        }
        nextFirmwarePacket = number + 1;
        return true;
    }

    void reply(int... bytes) throws IOException {
        byte[] frame = new byte[bytes.length + 2];
        frame[0] = (byte) bytes.length;
        frame[1] = (byte) (bytes.length >> 8);
        for (int i = 0; i < bytes.length; i++) {
            frame[i + 2] = (byte) bytes[i];
        }
        out.write(frame);
        out.flush();
    }

    static int u16(byte[] bytes, int at) {
        return (bytes[at] & 0xFF) | (bytes[at + 1] & 0xFF) << 8;
    }

    static List<Element> elements(byte[] data) {
        List<Element> elements = new ArrayList<>();
        int at = 0;
        while (at < data.length) {
            Element element = new Element();
            element.type = data[at];
            if (element.type == 1) {
                int length = u16(data, at + 2);
                element.bold = (data[at + 1] & 1) != 0;
                element.underline = (data[at + 1] & 2) != 0;
                element.text = new String(data, at + 4, length, StandardCharsets.UTF_8);
                at += 4 + length;
            } else {
                element.widthBytes = data[at + 1] & 0xFF;
                element.height = u16(data, at + 2);
                element.rows = Arrays.copyOfRange(data, at + 4, at + 4 + element.widthBytes * element.height);
                at += 4 + element.rows.length;
            }
            elements.add(element);
        }
        return elements;
    }

    /**
     * A printed element: type 1 text with its flags, type 5 an image's rows of dots.
     */
    public static class Element {
        public int type;
        public String text;
        public boolean bold, underline;
        public int widthBytes, height;
        public byte[] rows;

        public boolean black(int x, int y) {
            return (rows[y * widthBytes + x / 8] & (0x80 >> (x % 8))) != 0;
        }
    }
}
