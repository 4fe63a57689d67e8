/*
 * Sends one setting command built from two ints and waits on the calling thread for the device's
 * reply. setting writes the command, then polls every 100 ms until result leaves -1000 or 100
 * ticks pass; on timeout it posts a SETTING message itself. A device reply comes back through
 * onRecDealListener as a SETTING message. sendToMain then turns it into 1 or -1004, calls the
 * listener and frees the SETTING slot, but only while that slot is WORK. stopSetting clears the
 * listener and the slot without a callback.
 */
package cn.quavero.gtx.task;

import android.os.Handler;

import cn.quavero.gtx.listener.OnBluetoothListener;
import cn.quavero.gtx.listener.OnCodeListener;
import cn.quavero.gtx.util.BluetoothUtil;
import cn.quavero.gtx.util.CommandBuilder;
import cn.quavero.gtx.util.LogUtil;

/**
 * 发送一条 setting 指令给设备
 */
public class SettingTask {
    OnCodeListener settingListener;

    static SettingTask settingTask;

    public static SettingTask getSettingTask(){
        if (settingTask == null){
            settingTask = new SettingTask();
        }
        return settingTask;
    }

    /**
     * -1000 means pending, -1003 timeout, 1 success and -1004 failure; setting and sendToMain
     * write it from different threads.
     */
    int result = -1000;
    boolean whileEnable = true ;

    /**
     * readySetting needs at least two entries. This waits up to 100 × 100 ms = 10 s for a reply.
     */
    public void setting(int[] readySetting,Handler handlerToMain ,OnCodeListener settingListener,OnBluetoothListener onRecDealListener){
        this.settingListener = settingListener;
        BluetoothUtil.getInstance().setBluetoothListener(onRecDealListener);
        // The wait starts before the request goes out, so a quick reply is not overwritten.
        result = -1000;
        whileEnable = true;
        try {
            // A failed write is only logged; the wait still runs and ends as a timeout.
            BluetoothUtil.getInstance().write(CommandBuilder.buildSetting(readySetting[0], readySetting[1]));
        } catch (Exception e) {
            e.printStackTrace();
        }
        int count = 0;
        while (whileEnable) {
            try {
                Thread.sleep(100);
                count++;
                if (result == -1000){
                    // With no reply, count reaches 100 after about 10 s and result becomes -1003.
                    if (count < 100){
                        continue;
                    }else {
                        if (result == -1000){
                            result = -1003 ;
                        }
                        break;
                    }
                }else {
                    // A result set by sendToMain on the handler thread ends the wait early.
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        LogUtil.debug("\u8bbe\u7f6e\u4efb\u52a1\uff1a\u8bbe\u7f6e\u7b49\u5f85\u7ed3\u675f");

        // Only a timeout is posted here, since a reply is already posted by the receive path;
        // sendToMain then passes -1003 on unchanged.
        if (result == -1003){
            LogUtil.warn("\u8bbe\u7f6e\u4efb\u52a1\uff1a\u8bbe\u7f6e\u8d85\u65f6");
            handlerToMain.sendMessage(handlerToMain.obtainMessage(TaskControl.SETTING));
        }
    }

    public void sendToMain(byte[] bytes) {
        LogUtil.debug("  sendToMain ");
        // A reply after the task has ended (timed out or stopped) is dropped.
        if (TaskControl.getTaskControl().taskQueue[TaskControl.SETTING] != TaskControl.WORK)
            return;
        // The slot is freed even when there is no listener.
        if (settingListener != null){
            if (result != -1003) {
                result = -1004 ;
                // The first reply byte decides the result: {1} gives 1, while {0} or an empty
                // reply gives -1004.
                if (bytes != null && bytes.length > 0 && bytes[0] == 1) {
                    result = 1;
                }else {
                    LogUtil.debug("  sendToMain enter  ");
                }
            }
            settingListener.returnResult(result);
        }
        // A fresh two-element array, so the next setting starts from zeros.
        TaskControl.getTaskControl().readySetting = new int[2];
        TaskControl.getTaskControl().taskQueue[TaskControl.SETTING] = TaskControl.LEISURE;
    }

    /**
     * With whileEnable false, the wait loop exits with result still -1000, so setting posts
     * nothing.
     */
    public void stopSetting(){
        settingListener = null;
        whileEnable = false;
        TaskControl.getTaskControl().readySetting = new int[2];
        TaskControl.getTaskControl().taskQueue[TaskControl.SETTING] = TaskControl.LEISURE;
    }
}
