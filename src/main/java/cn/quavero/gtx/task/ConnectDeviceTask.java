/*
 * Starts a connection and hands its one result to the caller's OnCodeListener. The listener is
 * stored, then BluetoothUtil connects. A Message later given to sendToMain frees the connect slot
 * and reports once.
 */
package cn.quavero.gtx.task;

import android.bluetooth.BluetoothDevice;
import android.os.Message;

import cn.quavero.gtx.listener.OnBluetoothListener;
import cn.quavero.gtx.listener.OnCodeListener;
import cn.quavero.gtx.util.BluetoothUtil;
import cn.quavero.gtx.util.LogUtil;

/**
 * Connects a printer. The link's answer comes back through the main handler as what 1, arg1 1 or
 * -1004.
 */
public class ConnectDeviceTask {
    static ConnectDeviceTask connectDeviceTask;

    public static ConnectDeviceTask getConnectDeviceTask() {
        if (connectDeviceTask == null) {
            connectDeviceTask = new ConnectDeviceTask();
        }
        return connectDeviceTask;
    }

    OnCodeListener connectListener;

    public void connectDevice(BluetoothDevice device, OnCodeListener connectListener, OnBluetoothListener onBluetoothListener) {
        LogUtil.info("连接任务：连接设备");
        // Stored before connect, because BluetoothUtil.connect blocks on this thread and reports 3
        // or 4 before it returns.
        this.connectListener = connectListener;
        BluetoothUtil.getInstance().setBluetoothListener(onBluetoothListener);
        BluetoothUtil.getInstance().connect(device);
    }

    /**
     * 结果返回UI线程
     */
    public void sendToMain(Message message) {
        TaskControl.getTaskControl().taskQueue[TaskControl.CONNECT] = TaskControl.LEISURE;
        if (connectListener != null) {
            connectListener.returnResult(message.arg1);
            // Cleared after one call, so a second message reports nothing.
            connectListener = null;
        }
    }

    public void stopConnect() {
        LogUtil.warn("连接任务：任务关闭");
        // Only the listener is dropped; BluetoothUtil and any link it makes are left as they are.
        connectListener = null;
        TaskControl.getTaskControl().taskQueue[TaskControl.CONNECT] = TaskControl.LEISURE;
    }
}
