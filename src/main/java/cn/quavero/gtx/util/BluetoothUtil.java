/*
 * Holds the SDK's single printer link. connect opens the socket on the caller's thread and starts
 * a reading thread; write frames bodies onto it; disconnect closes it. The fields are volatile
 * because both threads share them. Once the socket field no longer holds the reading thread's
 * socket, that thread stops and reports nothing.
 */
package cn.quavero.gtx.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import cn.quavero.gtx.listener.OnBluetoothListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The one Bluetooth link to the printer, an SPP socket. Every body goes over it as a frame: two
 * length bytes, low byte first, then the body. The listener hears 3 connected, 4 connect failed,
 * 5 link lost, 7 a body read and 8 a body written.
 */
public class BluetoothUtil {
    public static final int STATE_NONE = 0, STATE_CONNECTING = 2, STATE_CONNECTED = 3;
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    static BluetoothUtil bluetoothUtil;

    public static synchronized BluetoothUtil getInstance() {
        if (bluetoothUtil == null) {
            bluetoothUtil = new BluetoothUtil();
        }
        return bluetoothUtil;
    }

    volatile int state = STATE_NONE;
    volatile OnBluetoothListener bluetoothListener;
    volatile BluetoothSocket socket;
    volatile BluetoothDevice connectDevice;

    public BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public int getState() {
        return state;
    }

    public BluetoothDevice getConnectDevice() {
        return connectDevice;
    }

    public void setBluetoothListener(OnBluetoothListener bluetoothListener) {
        this.bluetoothListener = bluetoothListener;
    }

    /**
     * Connects on the calling thread, dropping any link before, and starts reading the new one.
     */
    public void connect(BluetoothDevice device) {
        disconnect();
        state = STATE_CONNECTING;
        final BluetoothSocket newSocket;
        try {
            // A discovery still running slows the connect, so it is stopped first.
            getBluetoothAdapter().cancelDiscovery();
            newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            newSocket.connect();
        } catch (IOException e) {
            LogUtil.error("connect failed " + e);
            state = STATE_NONE;
            notifyListener(4, null);
            return;
        }
        connectDevice = device;
        // The socket is set before the reading thread starts, so that thread's loop sees it as
        // current; state 3 is set before the listener hears 3.
        socket = newSocket;
        state = STATE_CONNECTED;
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(newSocket);
            }
        }, "GTX-read").start();
        notifyListener(3, null);
    }

    private void read(BluetoothSocket readSocket) {
        try {
            DataInputStream in = new DataInputStream(readSocket.getInputStream());
            while (socket == readSocket) {
                // Java evaluates operands left to right, so the first byte read is the low one:
                // bytes 0x58, 0x02 give a 600-byte body.
                byte[] body = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
                // readFully waits for the whole body, and a length of 0 gives an empty body, still
                // reported as 7.
                in.readFully(body);
                notifyListener(7, body);
            }
        } catch (IOException e) {
            // A socket closed by disconnect or replaced by a new connect is no longer current, so
            // its thread ends quietly; only an unexpected loss drops the link and reports 5.
            if (socket == readSocket) {
                LogUtil.warn("link lost " + e);
                disconnect();
                notifyListener(5, null);
            }
        }
    }

    /**
     * synchronized so that frames from two threads never interleave on the stream.
     */
    public synchronized void write(byte[] body) {
        // read once: a lost link clears it from the reading thread
        BluetoothSocket writeSocket = socket;
        if (writeSocket == null) {
            LogUtil.warn("write: no printer connected");
            return;
        }
        try {
            OutputStream out = writeSocket.getOutputStream();
            // The length takes two bytes, so a body can be up to 65535 bytes; a 600-byte body goes
            // out as 0x58, 0x02, then the body.
            out.write(ByteUtil.concat(new byte[]{(byte) body.length, (byte) (body.length >> 8)}, body));
            out.flush();
        } catch (IOException e) {
            LogUtil.error("write failed " + e);
            // A failed write reports no 8 and leaves the link as it is.
            return;
        }
        notifyListener(8, body);
    }

    /**
     * Drops the link; the state leaves 3 and the reading thread ends.
     */
    public void disconnect() {
        BluetoothSocket oldSocket = socket;
        // Cleared before close, so the reading thread woken by the close finds its socket no
        // longer current and reports no loss.
        socket = null;
        connectDevice = null;
        state = STATE_NONE;
        if (oldSocket != null) {
            try {
                oldSocket.close();
            } catch (IOException e) {
                LogUtil.warn("close failed " + e);
            }
        }
    }

    private void notifyListener(int what, byte[] bytes) {
        // Read once, so a listener changed from another thread can't become null between the check
        // and the call.
        OnBluetoothListener listener = bluetoothListener;
        if (listener != null) {
            listener.returnResult(what, bytes);
        }
    }
}
