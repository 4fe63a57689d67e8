/*
 * Each printer address is heard once per search, with its first RSSI, and the end call carries a
 * null device.
 */
package cn.quavero.gtx.listener;

import android.bluetooth.BluetoothDevice;

/**
 * Search results: 2 a printer found, with its device and RSSI; 3 the search ended.
 */
public interface OnBluetoothFindListener {
    void returnResult(int code, BluetoothDevice device, short rssi);
}
