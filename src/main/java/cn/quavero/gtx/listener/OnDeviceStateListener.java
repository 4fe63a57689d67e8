/*
 * DeviceStateTask holds one instance and calls it directly, on whichever thread reports the state.
 */
package cn.quavero.gtx.listener;

/**
 * The link and printer state, as DeviceStateTask hands them on.
 */
public interface OnDeviceStateListener {
    /**
     * 9 asked to connect, 3 connected, 4 connect failed, 5 link lost.
     */
    void returnBluetoothState(int state);

    void returnPrinterState(int state, int code);
}
