/*
 * Runs on the thread of the event: the reading thread for bodies read and link loss.
 */
package cn.quavero.gtx.listener;

/**
 * Events of the Bluetooth link (3 connected, 4 failed, 5 lost, 7 body read, 8 body written), or a printer reply's type and payload.
 */
public interface OnBluetoothListener {
    void returnResult(int what, byte[] bytes);
}
