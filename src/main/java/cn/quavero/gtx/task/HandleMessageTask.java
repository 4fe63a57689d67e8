/*
 * Coordinates the Bluetooth task state machine. init starts a timer that, after 2 s and then every
 * 500 ms, starts the first READY slot of TaskControl's taskQueue in a fixed priority order, and it
 * wires two listeners into TaskControl. Connection events reach onBluetoothListener, and read data
 * goes through ResultDispatcher to onRecDealListener. That listener turns device replies into
 * messages on handlerToMain or writes result codes straight into PrintTask. handlerToMain passes
 * each message to the matching task's sendToMain, unless the STOP_ALL_TASK slot is not LEISURE;
 * onDestroy cancels the timer and detaches the Bluetooth listener.
 */
package cn.quavero.gtx.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.quavero.gtx.listener.OnBluetoothListener;
import cn.quavero.gtx.util.BluetoothUtil;
import cn.quavero.gtx.util.LogUtil;
import cn.quavero.gtx.util.ResultDispatcher;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Usage: 蓝牙指令处理逻辑
 * 指令发送来源： 定时任务、UI线程
 * 指令接收来源：蓝牙模块
 * 作用：状态控制，指令分发
 *
 */
public class HandleMessageTask {
    /**
     * Holds the application context rather than the caller's, so this long-lived object does not
     * keep the caller's context alive.
     */
    Context mContext;
    TaskControl taskControl;
    OnBluetoothListener onBluetoothListener;
    OnBluetoothListener onRecDealListener;
    boolean isLeisure = true ;
    /**
     * Runs GtxTask on its own background thread until onDestroy cancels it.
     */
    Timer timer ;

    /**
     * 开始一个定时任务
     */
    public void init(Context mContext){
        LogUtil.info("HandleMessageTask init");
        this.mContext = mContext.getApplicationContext();
        timer = new Timer();
        // The first tick comes after 2000 ms and then one every 500 ms, and each tick starts at
        // most one task.
        timer.schedule(new GtxTask(), 2000, 500);
        // Must run before setListener, because setListener calls taskControl.init and taskControl
        // would still be null otherwise.
        init();
        setListener();
    }

    private void init(){
        taskControl = TaskControl.getTaskControl();
    }

    private void setListener(){
        // Handles connection-level events keyed by number: 3 connected, 4 connect failure, 5
        // disconnected, 8 write, and 7 read.
        onBluetoothListener = new OnBluetoothListener() {
            @Override
            public void returnResult(int what, byte[] bytes) {
                switch (what) {
                    case 3:
                        LogUtil.info("STATE_CONNECTED");
                        final Message msg = handlerToMain.obtainMessage(TaskControl.CONNECT);
                        // arg1 tells ConnectDeviceTask the outcome: 1 for success, -1004 for a
                        // failed connection.
                        msg.arg1 = 1;
                        handlerToMain.sendMessage(msg);
                        DeviceStateTask.getInstance().sendBlueToothState(3);
                        break;
                    case 4:
                        LogUtil.info("STATAE_CONNECT_FAILURE");
                        final Message connectFailMsg = handlerToMain.obtainMessage(TaskControl.CONNECT);
                        connectFailMsg.arg1 = -1004 ;
                        handlerToMain.sendMessage(connectFailMsg);
                        DeviceStateTask.getInstance().sendBlueToothState(4);
                        break;
                    case 5:
                        LogUtil.info("MESSAGE_DISCONNECTED");
                        DeviceStateTask.getInstance().sendBlueToothState(5);
                        break;
                    case 8:
                        LogUtil.info(" MESSAGE_WRITE");
                        DeviceStateTask.getInstance().sendPrinterState(0, 0);
                        break;
                    case 7:
                        LogUtil.info("MESSAGE_READ");
                        // Raw incoming bytes are classified by ResultDispatcher, which calls
                        // onRecDealListener back with a reply type.
                        ResultDispatcher.dispatch(onRecDealListener,bytes);
                        break;
                }
            }
        };

        // Handles classified device replies: 4 firmware update, 0 handle, 3 per-packet print
        // receipt, 7 final print code, 2 setting reply, and 8 printer state.
        onRecDealListener = new OnBluetoothListener() {
            @Override
            public void returnResult(int what, byte[] bytes) {
                switch (what) {
                    case 4:
                        LogUtil.info(" MESSAGE_UPDATE_FW");
                        final Message updateFwMsg = handlerToMain.obtainMessage(TaskControl.UPDATE);
                        updateFwMsg.obj = bytes;
                        handlerToMain.sendMessage(updateFwMsg);
                        break;
                    case 0:
                        final Message handMsg = handlerToMain.obtainMessage(TaskControl.HANDLE);
                        handMsg.obj = bytes;
                        handlerToMain.sendMessage(handMsg);
                        break;
                    case 3:
                        // 单包打印回执：至少 5 字节
                        if (bytes == null || bytes.length < 5){
                            return;
                        }
                        for (int i = 0;i < bytes.length; i++){
                            LogUtil.error(" element   " + bytes[i]);
                        }
                        // When byte 4 is 1, success also needs bytes 0–1 to equal bytes 2–3. For
                        // example, {5,0,5,0,1} gives 1, which ends the wait loop in
                        // PrintTask.print, while {5,0,6,0,1} gives -1004.
                        if (bytes[4] == 1){
                            if (bytes[0] == bytes[2] && bytes[1] == bytes[3]){
                                PrintTask.getPrintTask().printResultCode = 1;
                            }else {
                                PrintTask.getPrintTask().printResultCode = -1004;
                            }
                        }else {
                            // Any other byte 4 sets PrintSender's interrupt flag and leaves
                            // printResultCode unchanged, so PrintTask's wait ends by disconnect or
                            // timeout.
                            PrintTask.getPrintTask().interruptPrint();
                            byte errorCode = bytes[3];
                            LogUtil.error("\u9519\u8bef\u5305\u53f7  " + errorCode);
                        }
                        break;
                    case 7:
                        // The final code is the first byte as it arrives: 1 ends PrintTask's wait,
                        // and 2 restarts its timeout window.
                        PrintTask.getPrintTask().printResultCode = bytes[0];
                        break;
                    case 2:
                        final Message message = handlerToMain.obtainMessage(TaskControl.SETTING);
                        message.obj = bytes;
                        handlerToMain.sendMessage(message);
                        break;
                    case 8:
                        LogUtil.error(" >>>>>  MESSAGE_PRINTER_STATES ");
                        DeviceStateTask.getInstance().sendPrinterState(0, 0);
                        break;
                }
            }
        };

        // Hands the handler and the connection listener to TaskControl, whose taskQueue the timer
        // reads.
        taskControl.init(mContext, handlerToMain, onBluetoothListener);
    }

    public void onDestroy(){
        LogUtil.info(" GTXService onDestroy()  ");
        if (timer != null) {
            timer.cancel();
        }
        // Detaches from the Bluetooth singleton so no further events reach these listeners.
        BluetoothUtil.getInstance().setBluetoothListener(null);
    }

    /**
     * Timer runs its tasks one after another on a single thread, so a blocking start call such as
     * a print delays every later tick until it returns.
     */
    class GtxTask extends TimerTask {
        @Override
        public void run() {
            // 按优先级启动处于就绪状态（0）的任务
            if (taskControl.taskQueue[TaskControl.FIND] == TaskControl.READY) {
                LogUtil.info("TaskControl.FIND REDY");
                taskControl.startFindTask();
            } else if (taskControl.taskQueue[TaskControl.CONNECT] == TaskControl.READY) {
                LogUtil.info("TaskControl.CONNECT REDY");
                taskControl.startConnectDevice();
            } else if (taskControl.taskQueue[TaskControl.PRINT] == TaskControl.READY) {
                LogUtil.info("TaskControl.PRINT REDY");
                taskControl.startPrint();
            } else if (taskControl.taskQueue[TaskControl.SETTING] == TaskControl.READY) {
                taskControl.startSetting();
            } else if (taskControl.taskQueue[TaskControl.HANDLE] == TaskControl.READY) {
                taskControl.startHand();
            } else if (taskControl.taskQueue[TaskControl.UPDATE] == TaskControl.READY ) {
                LogUtil.info("TaskControl.CONNECT UPDATE ");
                taskControl.startUpdateTask();
            }else if (taskControl.taskQueue[TaskControl.AUTO_PRINT] == TaskControl.READY){
                taskControl.startAutoPrint();
            }else if (taskControl.taskQueue[TaskControl.STOP_HANDLE] == TaskControl.READY){
                LogUtil.info(" TaskControl.STOP_HANDLE ");
                taskControl.stopHandle();
            }
        }
    }

    /**
     * Created with the default constructor, so messages posted from the timer and receive threads
     * are handled on the Looper of the thread that creates this object.
     */
    private Handler handlerToMain = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // While STOP_ALL_TASK is anything other than LEISURE, every message is dropped, so no
            // task's sendToMain runs and its slot keeps its state.
            if (taskControl.taskQueue[TaskControl.STOP_ALL_TASK] != TaskControl.LEISURE) {
                LogUtil.info("\n\u505c\u6b62\u4efb\u52a1\uff1a\u505c\u6b62\u5411UI\u7ebf\u7a0b\u53d1\u9001\u6570\u636e");
                return;
            }
            switch (msg.what) {
                case TaskControl.FIND:
                    LogUtil.info("GTX SERVICE TaskControl.FIND");
                    FindDeviceTask.getFindDeviceTask().sendToMain(msg);
                    isLeisure = true ;
                    break;
                case TaskControl.CONNECT:
                    LogUtil.info("GTX SERVICE  TaskControl.CONNECT");
                    ConnectDeviceTask.getConnectDeviceTask().sendToMain(msg);
                    isLeisure = true ;
                    break;

                case TaskControl.PRINT:
                    // PrintTask reports its own printResultCode, so this message carries no data.
                    PrintTask.getPrintTask().sendToMain();
                    isLeisure = true ;
                    break;

                case TaskControl.SETTING:
                    SettingTask.getSettingTask().sendToMain((byte[]) msg.obj);
                    isLeisure = true ;
                    break;

                // HANDLE replies go to HandTask without touching isLeisure, unlike the other
                // cases.
                case TaskControl.HANDLE:
                    HandTask.getHandTask().sendToMain((byte[]) msg.obj);
                    break;
                case TaskControl.UPDATE:
                    UpdateFwTask.getUpdateFwTask().sendToMain((byte[]) msg.obj);
                    isLeisure = true ;
                    break;
            }
        }
    };
}
