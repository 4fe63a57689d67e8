/*
 * Runs Bluetooth discovery for the host app and reports each newly seen device to the caller's
 * handler. startFindDevice stores the context, handler and listener, then openSysFind restarts
 * discovery and registers mReceiver. mReceiver posts each device once per run as a
 * TaskControl.FIND message with arg1 0. The discovery-finished broadcast leads to
 * stopFindDevice(false), which posts arg1 1 and frees the FIND slot. When the handler delivers
 * these messages, sendToMain turns them into listener codes 2 and 3.
 */
package cn.quavero.gtx.task;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.quavero.gtx.listener.OnBluetoothFindListener;
import cn.quavero.gtx.util.BluetoothUtil;
import cn.quavero.gtx.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class FindDeviceTask {
    Context mContext;
    /**
     * Devices already reported in the current run, keyed by hardware address. stopFindDevice
     * clears it, so the next run reports them again.
     */
    Map<String, BluetoothDevice> bluetoothDevices = new HashMap<String, BluetoothDevice>();

    static FindDeviceTask findDeviceTask;

    public static FindDeviceTask getFindDeviceTask() {
        if (findDeviceTask == null) {
            findDeviceTask = new FindDeviceTask();
        }
        return findDeviceTask;
    }

    public static final boolean isIntretechDevice = true;

    /**
     * Field initializers run before this body, so the name arrays below are already set when they
     * go into deviceMap. One array can serve several packages, as the Qring_ list does for three
     * keys.
     */
    public FindDeviceTask() {
        deviceMap = new HashMap<>();
        deviceMap.put("cn.quavero.study", VALID_DEVICE_NAME_STUDY);
        deviceMap.put("cn.quavero.XGWangYi", VALID_DEVICE_NAME_YOUDAO);
        deviceMap.put("com.zxxk.hzhomework.students", VALID_DEVICE_NAME_XUEKEWANG);
        deviceMap.put("com.zxxk.highschool.necessary", VALID_DEVICE_NAME_XUEKEWANG);
        deviceMap.put("cn.quavero.gtxprintdemo", VALID_DEVICE_NAME_XUEKEWANG);
        deviceMap.put("cn.quavero.gtxprint", VALID_DEVICE_NAME_STUDY);
    }

    /**
     * 固件连接开头蓝牙为：Cubinote-
     */
    public static final String CUBNOTE_BLUETOOTH_NAME = "Cubinote-";
    public static final String BLUETOOTH_G4_NAME = "G4";

    final String[] VALID_DEVICE_NAME_STUDY = new String[]{"QUAVERO GO", "QUAVERO GT1",
            "G4HD", "QUAVERO G4", CUBNOTE_BLUETOOTH_NAME};
    final String[] DEMO_DEVICE_NAME = new String[]{"QUAVERO GO", "QUAVERO GT1",
            "G4HD", "QUAVERO G4", CUBNOTE_BLUETOOTH_NAME, "Qring_", "GT1", BLUETOOTH_G4_NAME};
    final String[] VALID_DEVICE_NAME_YOUDAO = new String[]{"GT1", BLUETOOTH_G4_NAME};
    final String[] VALID_DEVICE_NAME_XUEKEWANG = new String[]{"Qring_"};

    HashMap<String, String[]> deviceMap;

    /**
     * True only for a host package that deviceMap names.
     */
    public boolean isHostPackage(String packageName) {
        return deviceMap.containsKey(packageName);
    }

    Handler handlerToMain;
    OnBluetoothFindListener listenerInMain;

    private String[] deviceArray;

    /**
     * 开启搜索任务
     *
     * @param handlerToMain
     * @param listenerInMain
     */

    public void startFindDevice(Context context, Handler handlerToMain, OnBluetoothFindListener listenerInMain) {
        LogUtil.info("start FindDevice ");
        this.mContext = context;
        deviceArray = deviceMap.get(this.mContext.getPackageName());
        this.handlerToMain = handlerToMain;
        this.listenerInMain = listenerInMain;
        openSysFind();
    }

    private void openSysFind() {
        LogUtil.info("openSysFind");
        // A discovery already in progress is cancelled first, so each call starts a fresh scan.
        if (BluetoothUtil.getInstance().getBluetoothAdapter().isDiscovering()) {
            LogUtil.info("当前正在查找设备,取消任务");
            BluetoothUtil.getInstance().getBluetoothAdapter().cancelDiscovery();
        }
        BluetoothUtil.getInstance().getBluetoothAdapter().startDiscovery();
        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        mContext.registerReceiver(mReceiver, filter);

        IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Both filters register the same mReceiver, so it gets found and finished broadcasts. The
        // single unregisterReceiver in stopFindDevice removes both.
        mContext.registerReceiver(mReceiver, filter2);
    }

    private boolean isValidDevice(String deviceName) {
        // Accepts every name, including null, so each discovered device goes on to the duplicate
        // check.
        return true;
    }

    // Create a BroadcastReceiver for ACTION_FOUND
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Bundle bundle = intent.getExtras();
                // Bundle.getShort gives 0 when the broadcast has no RSSI extra.
                short rssi = bundle.getShort(BluetoothDevice.EXTRA_RSSI);
                String name = device.getName();
                if (isValidDevice(name)) {
                    // Only the first broadcast for an address is posted; later ones in the same
                    // run are ignored. obj is the device, arg1 0 marks a find, and arg2 carries
                    // the RSSI, which sendToMain casts back to short.
                    if (bluetoothDevices.get(device.getAddress()) == null) {
                        LogUtil.info("find the device for ：" + device.getName() + "," + device.getAddress() + "," + rssi);
                        bluetoothDevices.put(device.getAddress(), device);
                        if (listenerInMain != null) {
                            Message message = handlerToMain.obtainMessage(TaskControl.FIND);
                            message.obj = device;
                            message.arg1 = 0;
                            message.arg2 = rssi;
                            handlerToMain.sendMessage(message);
                        }
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                LogUtil.info("蓝牙搜索任务结束");
                // The natural end of discovery: false makes stopFindDevice post the end message
                // instead of cancelling.
                stopFindDevice(false);
            }
        }
    };

    /**
     * check true is a caller stop: it cancels discovery and drops the listener, so sendToMain
     * ignores later messages. check false posts FIND with arg1 1. Either way the FIND slot returns
     * to LEISURE, seen devices are cleared and the receiver is unregistered. Any exception, such
     * as from unregistering a receiver that is not registered, is printed and not rethrown.
     */
    public void stopFindDevice(boolean check) {
        try {
            LogUtil.info("搜索任务：任务关闭");
            if (check) {
                BluetoothUtil.getInstance().getBluetoothAdapter().cancelDiscovery();
                listenerInMain = null;
            } else {
                Message message = handlerToMain.obtainMessage(TaskControl.FIND);
                message.arg1 = 1;
                handlerToMain.sendMessage(message);
            }
            TaskControl.getTaskControl().taskQueue[TaskControl.FIND] = TaskControl.LEISURE;
            bluetoothDevices.clear();
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 搜索任务运行中，传递消息到UI线程
     */
    public void sendToMain(Message message) {
        // After stopFindDevice(true) the listener is null, so queued find and end messages are
        // dropped here.
        if (listenerInMain == null) {
            return;
        }
        // arg1 0 is a found device, reported as code 2 with its RSSI. Any other value ends the
        // search: code 3 with no device.
        if (message.arg1 == 0) {
            listenerInMain.returnResult(2, (BluetoothDevice) message.obj, (short) message.arg2);
        } else {
            LogUtil.info("搜索任务：通知主线程任务结束");
            listenerInMain.returnResult(3, null, (short) 0);
        }
    }
}
