/*
 * Forwards link and printer states to one OnDeviceStateListener held by a lazily made single
 * instance. With no listener set, states are dropped rather than kept for later.
 */
package cn.quavero.gtx.task;

import cn.quavero.gtx.listener.OnDeviceStateListener;

/**
 * Hands the link and printer state on to the app's listener, where one is set.
 */
public class DeviceStateTask {
    static DeviceStateTask deviceStateTask;

    public static DeviceStateTask getInstance() {
        if (deviceStateTask == null) {
            deviceStateTask = new DeviceStateTask();
        }
        return deviceStateTask;
    }

    OnDeviceStateListener listener;

    /**
     * Replaces any earlier listener, and null stops the forwarding.
     */
    public void setListener(OnDeviceStateListener listener) {
        this.listener = listener;
    }

    /**
     * 9 asked to connect, 3 connected, 4 connect failed, 5 link lost.
     */
    public void sendBlueToothState(int state) {
        if (listener != null) {
            listener.returnBluetoothState(state);
        }
    }

    /**
     * Runs the listener on the caller's thread, as sendBlueToothState does.
     */
    public void sendPrinterState(int state, int code) {
        if (listener != null) {
            listener.returnPrinterState(state, code);
        }
    }
}
