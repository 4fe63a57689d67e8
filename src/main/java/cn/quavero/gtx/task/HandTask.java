/*
 * Asks the connected device for device or paper information and waits about 10 seconds for the
 * reply. hand blocks its calling thread, checking result every 100 ms. sendToMain runs on the main
 * thread when a HANDLE message arrives: it parses the reply, ends the wait and reports to the
 * listener. A timeout posts an empty HANDLE message, so -1003 is reported through the same path,
 * while stopHand ends the wait silently.
 */
package cn.quavero.gtx.task;

import android.os.Handler;
import android.text.TextUtils;

import cn.quavero.gtx.GTX;
import cn.quavero.gtx.GTXDeviceInfo;
import cn.quavero.gtx.listener.OnBluetoothListener;
import cn.quavero.gtx.listener.OnDeviceInfoListener;
import cn.quavero.gtx.util.BluetoothUtil;
import cn.quavero.gtx.util.CommandBuilder;
import cn.quavero.gtx.util.LogUtil;
import cn.quavero.gtx.util.ReplyParser;

public class HandTask {
    static HandTask handTask;

    public static HandTask getHandTask() {
        if (handTask == null) {
            handTask = new HandTask();
        }
        return handTask;
    }

    /**
     * 1：成功
     * -1003：超时
     * -1004：数据错误
     */
    int result = -1000;
    /**
     * 收到的数据类型
     * true : 设备信息
     */
    boolean isDeviceInfo = false;
    OnDeviceInfoListener listenerHand;
    /**
     * 自定义的字段
     */
    long turnsNum = 0;
    String timestamp = "";

    /**
     * 开启握手任务
     */
    public void hand(boolean isDeviceInfo, Handler handlerToMain, OnDeviceInfoListener onDeviceInfoListener, OnBluetoothListener onBluetoothListener) {
        this.listenerHand = onDeviceInfoListener;
        BluetoothUtil.getInstance().setBluetoothListener(onBluetoothListener);

        if (null != GTX.getConnectDevice()) {
            String broadName = GTX.getConnectDevice().getName();
            // The wait starts before the request goes out, so a quick reply is not overwritten.
            result = -1000;
            whileEnable = true;
            // A device whose name is empty or begins with the Cubinote- prefix gets no request.
            // The wait below still runs and ends in a timeout unless sendToMain arrives.
            if (!TextUtils.isEmpty(broadName) && !broadName.startsWith(FindDeviceTask.CUBNOTE_BLUETOOTH_NAME)) {
                this.isDeviceInfo = isDeviceInfo;
                if (isDeviceInfo) {
                    LogUtil.error("获取设备信息");
                    BluetoothUtil.getInstance().write(CommandBuilder.buildDeviceInfoRequest());
                } else {
                    BluetoothUtil.getInstance().write(CommandBuilder.buildPaperInfoRequest());
                }
                LogUtil.info("发送数据 " + "获取设备信息 isDeviceInfo：" + isDeviceInfo);
            }
        } else {
            // With no connected device, a result still at -1003 from an earlier timeout is
            // reported again at once. Otherwise the full wait runs and times out.
            if (result == -1003) {
                LogUtil.warn("握手任务：设置超时");
                handlerToMain.sendMessage(handlerToMain.obtainMessage(TaskControl.HANDLE));
                return;
            }
            result = -1000;
            whileEnable = true;
        }

        int i = 0;
        while (whileEnable) {
            try {
                Thread.sleep(100);
                // i counts completed 100 ms sleeps, so the 100th ends the wait. An interrupted
                // sleep skips the count and keeps waiting.
                i++;
                // sendToMain sets result to 1 or -1004. stopHand only clears whileEnable, which
                // ends the loop with -1000, so no timeout message is posted.
                if (result != -1000) {
                    break;
                }
                // 10秒超时
                if (i < 100) {
                    continue;
                }
                if (result == -1000) {
                    result = -1003;
                }
                break;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (result == -1003) {
            LogUtil.warn("握手任务：设置超时");
            handlerToMain.sendMessage(handlerToMain.obtainMessage(TaskControl.HANDLE));
        }
    }

    boolean whileEnable = true;

    /**
     * 结果返回UI线程
     */
    public void sendToMain(byte[] backTxArray) {
        LogUtil.info("返回数据 isDeviceInfo：" + isDeviceInfo);
        // A reply after the task has ended (timed out or stopped) is dropped.
        if (TaskControl.getTaskControl().taskQueue[TaskControl.HANDLE] != TaskControl.WORK)
            return;
        GTXDeviceInfo gtxDeviceInfo = null;
        // A timed-out handshake keeps -1003 with null info. A null reply or one under 7 bytes
        // reports -1004.
        if (result != -1003) {
            result = -1004;
            if (backTxArray != null && backTxArray.length >= 7) {
                if (isDeviceInfo) {
                    LogUtil.info(" errorCode " + backTxArray[5]);
                    // Bytes 0 and 1 pass through, byte 2 equal to 1 becomes a boolean, byte 3 goes
                    // through countElectricity, and byte 5 is the error code. The caller-set
                    // turnsNum and timestamp are added.
                    gtxDeviceInfo = new GTXDeviceInfo(backTxArray[0], backTxArray[1], backTxArray[2] == 1,
                            countElectricity(backTxArray[3]), turnsNum, timestamp, backTxArray[6], backTxArray[5]);
                } else {
                    gtxDeviceInfo = new GTXDeviceInfo(ReplyParser.paperWidth(backTxArray));
                }
                result = 1;
            }
        }
        LogUtil.warn("握手任务：任务正常关闭 ");
        whileEnable = false;
        TaskControl.getTaskControl().taskQueue[TaskControl.HANDLE] = TaskControl.LEISURE;
        if (listenerHand != null)
            listenerHand.returnResult(result, gtxDeviceInfo);
    }

    /**
     * 停止任务，任务强制结束
     */
    public void stopHand() {
        LogUtil.warn("握手任务：任务强制关闭");
        // With the listener gone and the slot LEISURE, sendToMain ignores any later reply.
        listenerHand = null;
        whileEnable = false;
        TaskControl.getTaskControl().taskQueue[TaskControl.HANDLE] = TaskControl.LEISURE;
    }

    public void setTurnsNum(long turnsNum) {
        this.turnsNum = turnsNum;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Under 68 gives 10, and 68 to 78 climb 7 per step (73 gives 45, 78 gives 80). 79 gives 90, 80
     * gives 95, and 81 and up give 100. A reply byte above 127 arrives negative and gives 10.
     */
    public static int countElectricity(int power) {
        int count = 10;
        if (power >= 68 && power <= 78) {
            count = 10 + (power - 68) * 7;
        } else if (power == 79) {
            count = 90;
        } else if (power == 80) {
            count = 95;
        } else if (power >= 81) {
            count = 100;
        }
        return count;
    }

}
