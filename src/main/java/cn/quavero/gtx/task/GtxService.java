/*
 * Runs as an Android service that drives the task framework: a Timer starts queued tasks on its
 * own thread, and handlerToMain brings results back to the main thread. onCreate schedules GtxTask
 * and takes the shared TaskControl. It builds the two Bluetooth listeners, passes the handler and
 * onBluetoothListener to TaskControl, and goes foreground on API 26 and later. Raw read and write
 * buffers go from onBluetoothListener to ResultDispatcher together with onRecDealListener, which
 * turns reply codes into handler messages or print results. handleMessage sends each message to
 * the matching task's sendToMain unless a stop-all is in effect.
 */
package cn.quavero.gtx.task;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cn.quavero.gtx.listener.OnBluetoothListener;
import cn.quavero.gtx.util.BluetoothUtil;
import cn.quavero.gtx.util.LogUtil;
import cn.quavero.gtx.util.ResultDispatcher;

import java.util.Timer;
import java.util.TimerTask;

public class GtxService extends Service {

    boolean isLeisure = true;

    /* 应用上下文 */
    Context mContext;

    OnBluetoothListener onBluetoothListener, onRecDealListener;

    /**
     * 定时器
     */
    Timer timer;

    public GtxService() {
    }

    /**
     * Returning null means no client can bind; the service runs only when started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.info("Service onCreate");
        mContext = this.getApplicationContext();
        timer = new Timer();
        // First tick after 2000 ms, then every 500 ms on the Timer thread. init, which sets the
        // taskControl each tick reads, runs right after scheduling in this same call.
        timer.schedule(new GtxTask(), 2000, 500);
        init();
        // setListener must follow init because it hands handlerToMain and the listener to
        // taskControl.
        setListener();
        createNotification();
    }

    private static final String CHANNEL_ID = "GUGU_STUDY";

    private void createNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, " ",
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(this, CHANNEL_ID).build();
            // The process id serves as the notification id, which startForeground needs to be
            // non-zero. Below API 26 the service does not enter the foreground here.
            startForeground(android.os.Process.myPid(), notification);
        }
    }

    /**
     * 初始化全局
     */
    TaskControl taskControl;

    private void init() {
        taskControl = TaskControl.getTaskControl();
    }

    /**
     * 初始化监听器
     */
    private void setListener() {
        // Codes 7 and 8 carry read and write buffers, which are passed with onRecDealListener to
        // ResultDispatcher.dispatch. Codes 3, 4 and 5 are connection state changes.
        onBluetoothListener = new OnBluetoothListener() {
            @Override
            public void returnResult(int code, byte[] buffer) {
                switch (code) {
                    case 7:
                        LogUtil.info("MESSAGE_READ");
                        ResultDispatcher.dispatch(onRecDealListener, buffer);
                        break;
                    case 8:
                        LogUtil.info(" MESSAGE_WRITE");
                        ResultDispatcher.dispatch(onRecDealListener, buffer);
                        break;
                    case 3:
                        LogUtil.info("设备连接成功");
                        // The connect outcome reaches ConnectDeviceTask through the handler: arg1
                        // 1 for success, -1004 for failure. A disconnect (code 5) only updates
                        // DeviceStateTask and posts no CONNECT message.
                        Message connectSuccess = handlerToMain.obtainMessage(TaskControl.CONNECT);
                        connectSuccess.arg1 = 1;
                        handlerToMain.sendMessage(connectSuccess);
                        DeviceStateTask.getInstance().sendBlueToothState(3);
                        break;
                    case 4:
                        LogUtil.info("设备连接失败");
                        Message connectFail = handlerToMain.obtainMessage(TaskControl.CONNECT);
                        connectFail.arg1 = -1004;
                        handlerToMain.sendMessage(connectFail);
                        DeviceStateTask.getInstance().sendBlueToothState(4);
                        break;
                    case 5:
                        LogUtil.info("设备连接断开");
                        DeviceStateTask.getInstance().sendBlueToothState(5);
                        break;
                }
            }
        };

        // Codes 0, 2 and 4 post the buffer as obj in HANDLE, SETTING and UPDATE messages. Codes 3
        // and 7 set PrintTask's result directly, with no message.
        onRecDealListener = new OnBluetoothListener() {
            @Override
            public void returnResult(int code, byte[] buffer) {
                switch (code) {
                    case 0:
                        Message messageRead = handlerToMain.obtainMessage(TaskControl.HANDLE);
                        messageRead.obj = buffer;
                        handlerToMain.sendMessage(messageRead);
                        break;
                    case 7:
                        // Code 7 takes the first byte as the print result unchanged.
                        PrintTask.getPrintTask().printResultCode = buffer[0];
                        break;
                    case 4:
                        LogUtil.info(" MESSAGE_UPDATE_FW");
                        Message messageUpdateFw = handlerToMain.obtainMessage(TaskControl.UPDATE);
                        messageUpdateFw.obj = buffer;
                        handlerToMain.sendMessage(messageUpdateFw);
                        break;
                    case 2:
                        Message messageSetting = handlerToMain.obtainMessage(TaskControl.SETTING);
                        messageSetting.obj = buffer;
                        handlerToMain.sendMessage(messageSetting);
                        break;
                    case 3:
                        // Print reply: bytes 0/1 echoed in 2/3 and status byte 4 equal to 1 means success
                        if (buffer != null && buffer.length >= 5) {
                            // Example: {0x12, 0x34, 0x12, 0x34, 1} gives 1, and {0x12, 0x34, 0x12,
                            // 0x35, 1} gives -1004. A null buffer or one shorter than 5 bytes
                            // leaves printResultCode as it was.
                            if (buffer[0] == buffer[2] && buffer[1] == buffer[3] && buffer[4] == 1) {
                                PrintTask.getPrintTask().printResultCode = 1;
                            } else {
                                PrintTask.getPrintTask().printResultCode = -1004;
                            }
                        }
                        break;
                }
            }
        };
        // Only onBluetoothListener goes to TaskControl; onRecDealListener is reached from it
        // through ResultDispatcher, so both must exist before this call.
        taskControl.init(mContext, handlerToMain, onBluetoothListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.info(" GTXService onDestroy()  ");
        // Cancelling the timer stops further polling; a tick already running finishes.
        if (timer != null) {
            timer.cancel();
        }
        // Clearing the Bluetooth listener stops raw data from reaching this service's listeners.
        BluetoothUtil.getInstance().setBluetoothListener(null);
    }

    /**
     * 消息返回UI线程
     */
    private Handler handlerToMain = new Handler() {
        // The handler is built in a field initializer during service construction on the main
        // thread. With no looper argument it binds to the main looper, so this runs there even
        // when the Timer or another thread sends the message.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // While STOP_ALL_TASK is anything but LEISURE, every result is discarded and no task's
            // listener hears of it.
            if (taskControl.taskQueue[TaskControl.STOP_ALL_TASK] != TaskControl.LEISURE) {
                LogUtil.info("\n" + "停止任务：停止向UI线程发送数据");
                return;
            }

            switch (msg.what) {
                case TaskControl.FIND:
                    LogUtil.info("GTX SERVICE TaskControl.FIND");
                    FindDeviceTask.getFindDeviceTask().sendToMain(msg);
                    isLeisure = true;
                    break;
                case TaskControl.CONNECT:
                    LogUtil.info("GTX SERVICE " + " TaskControl.CONNECT");
                    ConnectDeviceTask.getConnectDeviceTask().sendToMain(msg);
                    isLeisure = true;
                    break;
                case TaskControl.PRINT:
                    PrintTask.getPrintTask().sendToMain();
                    isLeisure = true;
                    break;
                case TaskControl.SETTING:
                    SettingTask.getSettingTask().sendToMain((byte[]) msg.obj);
                    isLeisure = true;
                    break;
                case TaskControl.HANDLE:
                    HandTask.getHandTask().sendToMain((byte[]) msg.obj);
                    break;
                case TaskControl.UPDATE:
                    UpdateFwTask.getUpdateFwTask().sendToMain((byte[]) msg.obj);
                    isLeisure = true;
                    break;
            }
        }
    };

    class GtxTask extends TimerTask {
        @Override
        public void run() {

            // Each branch returns, so at most one task starts per 500 ms tick, in the order
            // written here. If FIND and PRINT are both READY, FIND starts now and PRINT waits for
            // a later tick on which FIND is no longer READY.
            if (taskControl.taskQueue[TaskControl.FIND] == TaskControl.READY) {
                LogUtil.info("TaskControl.FIND REDY");
                taskControl.startFindTask();
                return;
            }

            if (taskControl.taskQueue[TaskControl.CONNECT] == TaskControl.READY) {
                LogUtil.info("TaskControl.CONNECT REDY");
                taskControl.startConnectDevice();
                return;
            }

            if (taskControl.taskQueue[TaskControl.PRINT] == TaskControl.READY) {
                LogUtil.info("TaskControl.PRINT REDY");
                taskControl.startPrint();
                return;
            }

            if (taskControl.taskQueue[TaskControl.SETTING] == TaskControl.READY) {
                taskControl.startSetting();
                return;
            }

            if (taskControl.taskQueue[TaskControl.HANDLE] == TaskControl.READY) {
                taskControl.startHand();
                return;
            }

            if (taskControl.taskQueue[TaskControl.UPDATE] == TaskControl.READY) {
                LogUtil.info(" 》》》》》》》》》TaskControl.CONNECT UPDATE>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                taskControl.startUpdateTask();
                return;
            }

            if (taskControl.taskQueue[TaskControl.AUTO_PRINT] == TaskControl.READY) {
                taskControl.startAutoPrint();
                return;
            }

            // STOP_HANDLE is checked last, so a pending stop waits behind every READY start above.
            if (taskControl.taskQueue[TaskControl.STOP_HANDLE] == TaskControl.READY) {
                LogUtil.info(" TaskControl.STOP_HANDLE ");
                taskControl.stopHandle();
                return;
            }
        }
    }
}
