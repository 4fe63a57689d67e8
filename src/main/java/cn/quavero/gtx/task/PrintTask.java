/*
 * Runs one print job on the calling thread and waits for its outcome. print sends the elements
 * through CubinotePrintSender when the connected device's name starts with "Cubinote-", and
 * through PrintSender otherwise. It then polls every 100 ms until printResultCode, which the
 * receive path writes, becomes 1, the link drops, or the counter reaches timeOutCount. Each path
 * out of print posts a PRINT message, whose handling calls sendToMain to deliver the code once,
 * free the PRINT slot and reset state; stopPrint does the same reset without any callback.
 */
package cn.quavero.gtx.task;

import android.os.Handler;
import android.text.TextUtils;

import cn.quavero.gtx.GTX;
import cn.quavero.gtx.GTXScrip;
import cn.quavero.gtx.listener.OnBluetoothListener;
import cn.quavero.gtx.listener.OnCodeListener;
import cn.quavero.gtx.util.BluetoothUtil;
import cn.quavero.gtx.util.CubinotePrintSender;
import cn.quavero.gtx.util.LogUtil;
import cn.quavero.gtx.util.PrintSender;

/**
 * Usage: print
 */
public class PrintTask {

    OnCodeListener printListener;
    /**
     * Single shared instance, created on the first getPrintTask call.
     */
    static PrintTask printTask;

    public static PrintTask getPrintTask(){
        if (printTask == null){
            printTask = new PrintTask();
        }
        return printTask;
    }

    /**
     * Counts 100 ms ticks since the last packet receipt; it is reset by sendToMain, by stopPrint
     * and when code 2 arrives.
     */
    int count = 0;
    public static int timeOutCount;//超时计数，每次 100ms
    /**
     * -1000 means pending; both the wait loop and the timeout check compare against it.
     */
    int printResultCode = -1000;
    /**
     * stopPrint clears this flag to end the wait loop.
     */
    boolean whileEnable = true;

    //中断正在发送的打印数据
    public void interruptPrint(){
        PrintSender.interrupted = true;
    }

    public void print(GTXScrip printScrip, Handler handlerToMain, OnCodeListener printListener, OnBluetoothListener onRecDealListener ){
        this.printListener = printListener;
        // An empty script fails at once: what 2 is posted, so the listener hears -1004 and slot 2 is freed.
        if (printScrip == null || printScrip.getScripElements() == null || printScrip.getScripElements().size() <= 0) {
            printResultCode = -1004;
            handlerToMain.sendMessage(handlerToMain.obtainMessage(TaskControl.PRINT));
            return;
        }

        // 600 ticks × 100 ms gives 60 s, and the log shows 600 / 10 = 60.
        timeOutCount = 600;
        // The receiver is switched to onRecDealListener before sending, so that print receipts
        // reach the print handlers.
        BluetoothUtil.getInstance().setBluetoothListener(onRecDealListener);

        if(GTX.getConnectDevice() != null){
            String deviceName = GTX.getConnectDevice().getName();
            if(!TextUtils.isEmpty(deviceName) && deviceName.startsWith("Cubinote-")) {
                // Cubinote
                CubinotePrintSender.getInstance().print(printScrip.getScripElements());
            } else {
                // Quavero
                PrintSender.print(printScrip.getScripElements());
            }
            whileEnable = true;
        }else{
            // With no connected device nothing is sent and the loop is skipped, so the result is
            // -1004.
            whileEnable = false;
            printResultCode = -1004;
        }

        LogUtil.info("\u6253\u5370\u4efb\u52a1\uff1a\u8d85\u65f6\u8bbe\u5b9a\uff0c" + (timeOutCount / 10) + "s");
        while (whileEnable && printResultCode != 1 && count < timeOutCount) {
            try {
                Thread.sleep(100);
                count++;
                // Code 2 restarts the 60 s window, so a long job times out only when a single
                // packet stalls.
                if (2 == printResultCode){
                    count = 0;
                    LogUtil.info("\u63a5\u6536\u5230\u4e00\u5305\u6253\u5370\u5b8c\u6210,\u91cd\u7f6e\u590d\u4f4d");
                    printResultCode = -1000;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Checked on every tick, so a dropped link ends the wait at once with -1004.
            if (BluetoothUtil.getInstance().getState() != BluetoothUtil.STATE_CONNECTED) {
                LogUtil.info("\u8fde\u63a5\u5df2\u7ecf\u65ad\u5f00");
                printResultCode = -1004;
                break;
            }
        }

        // Only a code still pending after a full count becomes -1003; a code such as -1004 from a
        // receipt is kept.
        if (printResultCode == -1000) {
            if (count >= timeOutCount){
                printResultCode = -1003;
                LogUtil.warn("\u6253\u5370\u4efb\u52a1\uff1a\u4efb\u52a1\u8d85\u65f6");
            }
        }
        handlerToMain.sendMessage(handlerToMain.obtainMessage(TaskControl.PRINT));
    }

    /**
     * The listener is cleared after one call, so each print reports only once.
     */
    public void sendToMain(){
        count = 0;
        TaskControl.getTaskControl().readyPrintScrip = null;
        TaskControl.getTaskControl().taskQueue[TaskControl.PRINT] = TaskControl.LEISURE;
        if (printListener != null){
            printListener.returnResult(printResultCode);
            printListener = null;
        }
        printResultCode = -1000;

    }

    /**
     * Aborts without a callback; the wait loop sees whileEnable false on its next check.
     */
    public void stopPrint(){
        LogUtil.warn("\u6253\u5370\u4efb\u52a1\uff1a\u4efb\u52a1\u5173\u95ed");
        count = 0;
        TaskControl.getTaskControl().readyPrintScrip = null;
        TaskControl.getTaskControl().taskQueue[TaskControl.PRINT] = TaskControl.LEISURE;
        printListener = null;
        whileEnable = false;
        printResultCode = -1000;
    }

}
