package cn.quavero.gtx.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Environment;

import cn.quavero.gtx.GTX;
import cn.quavero.gtx.GTXDeviceInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceTaskTest extends TaskTestBase {
    GTXDeviceInfo hand(boolean isDeviceInfo) {
        List<GTXDeviceInfo> infos = new CopyOnWriteArrayList<>();
        taskControl.inputHandTask(isDeviceInfo, (code, info) -> {
            assertEquals(1, code);
            infos.add(info);
        });
        waitFor(() -> !infos.isEmpty());
        return infos.get(0);
    }

    void set(int id, int argument) {
        int before = codes.size();
        taskControl.inputSettingTask(id, argument, codes::add);
        waitFor(() -> codes.size() > before);
    }

    @Test
    public void deviceAndPaperInfo() throws IOException {
        connectPrinter("QUAVERO GT1");
        GTXDeviceInfo info = hand(true);
        assertEquals(3, info.getVersion());
        assertEquals(2, info.getPrintDeep());
        assertTrue(info.isLedOpen());
        assertEquals(59, info.getElectricity());
        assertEquals(0, info.getErrorCode());
        assertEquals(30, info.getShutDown());
        GTXDeviceInfo paper = hand(false);
        assertEquals(48, paper.getPaperSize());
        assertEquals(48, paper.getPaperSize());
    }

    @Test
    public void settingsAppliedAreSeenInDeviceInfoAndAnUnknownOneIsRefused() throws IOException {
        connectPrinter("QUAVERO GT1");
        set(4, 6);
        set(1, 0);
        set(2, 90);
        set(7, 1);
        assertEquals(Arrays.asList(1, 1, 1, -1004), codes);
        GTXDeviceInfo info = hand(true);
        assertEquals(6, info.getPrintDeep());
        assertFalse(info.isLedOpen());
        assertEquals(90, info.getShutDown());
    }

    @Test
    public void stopHandleEndsTheHandshakeAndItsListenerHearsNothing() throws IOException {
        BluetoothDevice device = device("QUAVERO GT1");
        connect(device);
        // no printer answers, so the handshake waits
        taskControl.inputHandTask(true, (code, info) -> codes.add(code));
        InputStream sent = shadowOf(device.createRfcommSocketToServiceRecord(SPP)).getOutputStreamSink();
        waitFor(() -> available(sent) > 0);
        pause(200);
        GTX.stopHandle();
        pause(500);
        assertTrue(codes.isEmpty());
    }

    static int available(InputStream in) {
        try {
            return in.available();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    HttpServer serve(byte[] firmware) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/fw.bin", exchange -> {
            exchange.sendResponseHeaders(200, firmware.length);
            exchange.getResponseBody().write(firmware);
            exchange.close();
        });
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return server;
    }

    String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/fw.bin";
    }

    @Test
    public void firmwareGoesToThePrinterPacketByPacket() throws IOException {
        byte[] firmware = new byte[300 * 1024];
        new Random(7).nextBytes(firmware);
        HttpServer server = serve(firmware);
        try {
            connectPrinter("QUAVERO GT1");
            List<Integer> download = new CopyOnWriteArrayList<>(), install = new CopyOnWriteArrayList<>();
            taskControl.inputUpdateTask(url(server), 9,
                    (code, percent) -> (code == 1 ? download : install).add(percent));
            waitFor(() -> UpdateFwTask.currPacketCoding > UpdateFwTask.allPacketNum && taskControl.allTaskLeisure());
            assertArrayEquals(firmware, printer.firmware);
            assertEquals(9, printer.version);
            assertEquals(100, (int) download.get(download.size() - 1));
            List<Integer> rising = new ArrayList<>(install);
            Collections.sort(rising);
            assertEquals(rising, install);
            assertEquals(100, (int) install.get(install.size() - 1));
            assertEquals(1, Collections.frequency(install, 100));
            // a later update whose download fails installs nothing, not the firmware before it
            int sent = printer.commands.size();
            taskControl.inputUpdateTask(url(server).replace("fw.bin", "missing.bin"), 10, (code, percent) -> { });
            waitFor(() -> UpdateFwTask.getUpdateFwTask().result == UpdateFwTask.UPDATE_FW_FAIL);
            pause(500);
            GTX.stopUpdateFw();
            assertEquals(sent, printer.commands.size());
            assertEquals(9, printer.version);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void stopUpdateFwStopsTheInstallAndItsListenerHearsNothingMore() throws IOException {
        byte[] firmware = new byte[4 * 1024 * 1024];
        HttpServer server = serve(firmware);
        try {
            connectPrinter("QUAVERO GT1");
            List<Integer> install = new CopyOnWriteArrayList<>();
            taskControl.inputUpdateTask(url(server), 9, (code, percent) -> {
                if (code == 2) {
                    install.add(percent);
                    GTX.stopUpdateFw();
                }
            });
            waitFor(() -> !install.isEmpty());
            pause(1000);
            assertEquals(1, install.size());
            assertTrue(install.get(0) < 100);
            assertNull(printer.firmware);
        } finally {
            server.stop(0);
        }
    }
}
