/*
 * Tests search and connection through TaskControl and GTX using Robolectric's Bluetooth shadows.
 * Found-device broadcasts are sent by hand, and socket shadows decide whether a connect succeeds
 * or a link drops. Results and link states are collected and checked once waitFor sees the
 * expected count.
 */
package cn.quavero.gtx.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import cn.quavero.gtx.GTX;
import cn.quavero.gtx.listener.OnDeviceStateListener;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothLinkTest extends TaskTestBase {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists, because the listeners may add from other threads, such as the reading
     * thread reporting 5, while the test thread reads.
     */
    final List<String> found = new CopyOnWriteArrayList<>();
    final List<Integer> states = new CopyOnWriteArrayList<>();

    void startSearch() {
        taskControl.inputFindTask((code, device, rssi) -> found.add(code + (device == null ? "" : " " + device.getAddress() + " " + rssi)));
        // Waits until the search has registered its ACTION_FOUND receiver; a broadcast sent before
        // then would reach no one.
        waitFor(() -> !shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
    }

    void find(String address, int rssi) {
        // The RSSI goes in as a short, the type the find listener receives.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance(address))
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
    }

    void listenToStates() {
        GTX.setDeviceStateListener(new OnDeviceStateListener() {
            @Override
            public void returnBluetoothState(int state) {
                states.add(state);
            }

            @Override
            public void returnPrinterState(int state, int code) {
            }
        });
    }

    @Test
    public void searchReportsEachPrinterOnceThenItsEnd() {
        startSearch();
        find("00:00:00:00:00:0A", -40);
        find("00:00:00:00:00:0B", -60);
        // A second sighting of 0A with a new RSSI; the expected list shows it isn't reported again
        // and the first RSSI stands.
        find("00:00:00:00:00:0A", -45);
        // The end of discovery gives code 3 with no device, which the listener records as just
        // "3".
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        waitFor(() -> found.size() == 3);
        assertEquals(Arrays.asList("2 00:00:00:00:00:0A -40", "2 00:00:00:00:00:0B -60", "3"), found);
    }

    @Test
    public void nothingIsReportedAfterStopSearchDevice() {
        startSearch();
        find("00:00:00:00:00:0A", -40);
        waitFor(() -> found.size() == 1);
        GTX.stopSearchDevice();
        find("00:00:00:00:00:0B", -60);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Nothing is expected to arrive, so there is no count to wait for; the pause gives any
        // late report time to show up.
        pause(500);
        assertEquals(Arrays.asList("2 00:00:00:00:00:0A -40"), found);
    }

    @Test
    public void connectGivesOneAndTheStateListenerSeesTheLinkUntilItIsLost() throws IOException {
        listenToStates();
        BluetoothDevice device = device("QUAVERO GT1");
        connect(device);
        assertEquals("QUAVERO GT1", GTX.getConnectDevice().getName());
        assertEquals(Arrays.asList(3), states);
        // Closing the input feeder ends the stream the reading thread waits on; BluetoothUtil.read
        // then drops the link and reports 5 on that thread, hence the waitFor.
        shadowOf(device.createRfcommSocketToServiceRecord(SPP)).getInputStreamFeeder().close();
        waitFor(() -> states.size() == 2);
        assertEquals(Arrays.asList(3, 5), states);
        assertNull(GTX.getConnectDevice());
    }

    @Test
    public void connectToAPrinterOutOfReachGivesMinus1004AndState4() throws IOException {
        listenToStates();
        BluetoothDevice device = device("QUAVERO GT1");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP);
        // The connect exception makes socket.connect throw, so BluetoothUtil reports 4 and the
        // connect task's listener receives -1004.
        shadowOf(socket).setConnectException(new IOException("out of reach"));
        socket.close();
        taskControl.inputConnectTask(device, codes::add);
        waitFor(() -> !codes.isEmpty());
        assertEquals(Arrays.asList(-1004), codes);
        assertEquals(Arrays.asList(4), states);
        // A failed connect never sets the device.
        assertNull(GTX.getConnectDevice());
    }

    @Test
    public void exitAppDropsTheLink() throws IOException {
        connectPrinter("QUAVERO GT1");
        // The assertion follows with no wait, so exitApp is expected to drop the link before it
        // returns.
        GTX.exitApp();
        assertNull(GTX.getConnectDevice());
    }
}
