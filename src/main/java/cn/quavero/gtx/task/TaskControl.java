/*
 * Schedules the device's Bluetooth jobs through a ten-slot status array indexed by task code. The
 * jobs are search, connect, print, settings, handshake, auto print, firmware update and the stop
 * requests. Each job takes two calls. An input method checks for conflicts, marks its slot READY
 * and stores the arguments and listener in fields. The matching start method then marks the slot
 * WORK and hands those fields to the task's singleton. Stop requests run at once instead of
 * waiting for a start call, and cancel every task whose slot is not LEISURE. One shared instance
 * is created lazily; UpdateFwTask puts the UPDATE slot back to LEISURE when an update ends.
 */
package cn.quavero.gtx.task;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import cn.quavero.gtx.GTXScrip;
import cn.quavero.gtx.GTXScripElement;
import cn.quavero.gtx.listener.OnBluetoothFindListener;
import cn.quavero.gtx.listener.OnBluetoothListener;
import cn.quavero.gtx.listener.OnCodeListener;
import cn.quavero.gtx.listener.OnDeviceInfoListener;
import cn.quavero.gtx.listener.OnUpdateFwListener;
import cn.quavero.gtx.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务管理
 */
public class TaskControl {
    /**
     * Shared instance, created on the first getTaskControl call.
     */
    static TaskControl taskControl;
    /**
     * Task codes are also indexes into taskQueue, so they must stay within 0..9 to match its ten
     * slots.
     */
    static final int FIND = 0, CONNECT = 1, PRINT = 2, SETTING = 3, HANDLE = 4, AUTO_PRINT = 5,
            UPDATE = 6, STOP_ALL_TASK = 7, STOP_FIND = 8, STOP_HANDLE =9;
    /**
     * Slot states: LEISURE is idle, READY is accepted but not started, WORK is running.
     */
    static final int LEISURE = -1, READY = 0, WORK = 1;
    /**
     * One state per task code, all idle at first; its length must equal the number of task codes.
     */
    int[] taskQueue = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1,-1};

    public static TaskControl getTaskControl() {
        if (taskControl == null) {
            taskControl = new TaskControl();
        }
        return taskControl;
    }

    Handler handler;
    Context mContext;
    OnBluetoothFindListener findListener;
    BluetoothDevice readyConnectDevice;
    OnCodeListener connectDeviceListener;

    GTXScrip readyPrintScrip;
    OnCodeListener printListener;

    /**
     * Index 0 holds settingId and index 1 the argument, and the whole array goes to SettingTask.
     * UpdateFwTask replaces it with a zeroed array when an update ends.
     */
    int[] readySetting = new int[2];
    OnCodeListener settingListener;

    /**
     * Appended to by inputAutoScrip; startAutoPrint sends only the first entry, and nothing here
     * removes entries.
     */
    List<GTXScrip> readyPrintScrips = new ArrayList<GTXScrip>();

    boolean isDeviceInfo;
    OnDeviceInfoListener handListener;

    OnUpdateFwListener updateListener;
    String downFwUrl;
    int fwNewversion;
    OnBluetoothListener listenerBluetoothInService;

    /**
     * Must run before any start method, since those pass mContext, handler and
     * listenerBluetoothInService on to the tasks.
     */
    public void init(Context context, Handler handler, OnBluetoothListener listenerBluetoothInService) {
        this.mContext = context;
        this.handler = handler;
        this.listenerBluetoothInService = listenerBluetoothInService;
    }

    public boolean allTaskLeisure() {
        for (int i = 0; i < taskQueue.length; i++) {
            if (taskQueue[i] != LEISURE)
                return false;
        }
        return true;
    }

    /**
     * Returns false when a slot other than taskCode is busy, ignoring AUTO_PRINT, STOP_ALL_TASK,
     * PRINT and FIND, which may overlap anything. Example: with CONNECT at WORK, a settings
     * request sees slot 1 busy and is dropped; with only FIND at WORK it passes.
     */
    private boolean otherTaskLeisure(int taskCode) {
        for (int i = 0; i < taskQueue.length; i++) {
            if (taskQueue[i] != LEISURE && i != taskCode && i != AUTO_PRINT && i!=STOP_ALL_TASK  && i!=PRINT && i!=FIND) {
                LogUtil.warn("任务调度：其它任务在执行，任务编号=" + i + ", 等待任务编号=" + taskCode);
                return false;
            }
        }
        return true;
    }

    public void inputFindTask(OnBluetoothFindListener findListener) {
        int code = FIND;
        if (!otherTaskLeisure(code))
            return;
        // A repeated search request stops the running search first, so the new listener takes
        // over.
        if (taskQueue[code] == WORK) {
            LogUtil.info("\n任务调度：创建搜索任务，强制关闭当前搜索任务");
            FindDeviceTask.getFindDeviceTask().stopFindDevice(true);
        }
        taskQueue[code] = READY;
        this.findListener = findListener;
        LogUtil.info("\n任务调度：创建搜索任务完成");
    }

    public void inputConnectTask(BluetoothDevice readyConnectDevice, OnCodeListener connectDeviceListener) {
        int code = CONNECT;
        if (taskQueue[code] == WORK) {
            LogUtil.warn("\n任务调度：创建连接任务失败，当前正在连接");
            return;
        }
        // Passing FIND rather than CONNECT makes a CONNECT slot still READY count as another busy
        // task, so a second connect request is refused until the slot changes.
        if (!otherTaskLeisure(FIND))
            return;
        LogUtil.info("\n任务调度：创建连接任务成功");
        taskQueue[code] = READY;
        this.readyConnectDevice = readyConnectDevice;
        this.connectDeviceListener = connectDeviceListener;
    }

    /**
     * Single-element form; the boolean result of the list form is discarded.
     */
    public void inputPrintTask(GTXScripElement readyPrintScrip, OnCodeListener printListener) {
        List<GTXScripElement> list = new ArrayList<>();
        list.add(readyPrintScrip);
        inputPrintTask(list, printListener);
    }

    /**
     * Skips the conflict check, so a print is accepted while other tasks run; only a print already
     * at WORK makes it return false.
     */
    public boolean inputPrintTask(List<GTXScripElement> readyPrintScrip, OnCodeListener printListener) {
        int code = PRINT;
        LogUtil.info("inputPrintTask");
        if (taskQueue[code] == WORK) {
            LogUtil.warn("\n任务调度：创建打印任务失败，当前正在打印");
            return false;
        }
        LogUtil.info("\n任务调度：创建打印任务成功");
        taskQueue[code] = READY;
        // Wraps the elements in a GTXScrip built with -1 and an empty string as its first two
        // arguments.
        this.readyPrintScrip = new GTXScrip(-1, "", readyPrintScrip);
        this.printListener = printListener;
        return true;
    }

    public void inputSettingTask(int settingId, int argument, OnCodeListener settingListener) {
        int code = SETTING;
        if (!otherTaskLeisure(code))
            return;
        if (taskQueue[code] == WORK) {
            LogUtil.warn("\n任务调度：创建设置任务失败，当前正在设置");
            return;
        }
        LogUtil.info("\n任务调度：创建设置任务成功");
        taskQueue[code] = READY;
        this.settingListener = settingListener;
        this.readySetting[0] = settingId;
        this.readySetting[1] = argument;
    }

    public void inputUpdateTask(String urlPath, int newVersion, OnUpdateFwListener updateFwListener) {
        int code = UPDATE;
        if (!otherTaskLeisure(code))
            return;
        if (taskQueue[code] == WORK) {
            LogUtil.warn("\n任务调度：创建更新任务失败，当前正在更新");
            return;
        }
        LogUtil.info("\n任务调度：创建更新任务成功");

        taskQueue[code] = READY;
        this.fwNewversion = newVersion;
        this.downFwUrl = urlPath;
        this.updateListener = updateFwListener;
    }

    public void inputHandTask(boolean isDeviceInfo, OnDeviceInfoListener handListener) {
        int code = HANDLE;
        // Stored before the busy check, so a refused request still changes the flag read by the
        // next startHand.
        this.isDeviceInfo = isDeviceInfo;
        if (taskQueue[code] == WORK) {
            LogUtil.warn("\n任务调度：创建握手任务失败，当前正在握手");
            return;
        }
        LogUtil.info("\n任务调度：创建握手任务成功");

        taskQueue[code] = READY;
        this.handListener = handListener;
    }

    /**
     * Always accepted; each call adds one more scrip to the queue and marks the slot READY.
     */
    public void inputAutoScrip(GTXScrip readyPrintScrip) {
        int code = AUTO_PRINT;
        LogUtil.info("\n任务调度：创建自动打印任务成功");
        readyPrintScrips.add(readyPrintScrip);
        taskQueue[code] = READY;
    }

    /**
     * Unlike the other input methods, this runs the stop immediately.
     */
    public void inputStopAllTask() {
        int code = STOP_ALL_TASK;
        LogUtil.error("  inputStopAllTask  ");
        if (taskQueue[code] == WORK) {
            LogUtil.warn("\n任务调度：创建停止任务失败，当前正在停止");
            return;
        }
        LogUtil.info("\n任务调度：创建停止任务成功");
        taskQueue[code] = READY;
        startStopAllTask();
    }

    /**
     * Passes straight to stopHandle without touching any slot.
     */
    public void inputStopHandle(){
        stopHandle();
    }

    public void startFindTask() {
        int code = FIND;
        LogUtil.info("\n任务调度：启动搜索任务");
        taskQueue[code] = WORK;
        FindDeviceTask.getFindDeviceTask().startFindDevice(mContext, handler, findListener);
    }

    public void inputStopFindTask() {
        int code = STOP_FIND;
        if (taskQueue[code] == WORK) {
            LogUtil.warn("\n任务调度：创建停止任务失败，当前正在停止");
            return;
        }
        LogUtil.info("\n任务调度：创建停止任务成功");
        taskQueue[code] = READY;
        stopFindTask();
    }

    /**
     * STOP_FIND is busy only while this call runs; the FIND slot itself is not reset here.
     */
    public void stopFindTask() {
        int code_self = STOP_FIND, code_origin = FIND;
        LogUtil.info("\n任务调度：启动停止搜索任务");
        taskQueue[code_self] = WORK;

        if (taskQueue[code_origin] != LEISURE)
            FindDeviceTask.getFindDeviceTask().stopFindDevice(true);

        taskQueue[code_self] = LEISURE;
        LogUtil.info("\n任务调度：启动停止搜索任务成功");
    }

    public void startConnectDevice() {
        // If a search is READY or WORK, every active task is stopped before connecting, not just
        // the search.
        if (taskQueue[FIND] != LEISURE)
            startStopAllTask();
        int code = CONNECT;
        LogUtil.info("\n任务调度：启动连接任务");
        taskQueue[code] = WORK;
        ConnectDeviceTask.getConnectDeviceTask().connectDevice(readyConnectDevice, connectDeviceListener, listenerBluetoothInService);
    }

    public void startPrint() {
        int code = PRINT;
        LogUtil.info("\n任务调度：启动打印任务");
        taskQueue[code] = WORK;
        PrintTask.getPrintTask().print(readyPrintScrip, handler, printListener, listenerBluetoothInService);
    }

    public void startUpdateTask() {
        int code = UPDATE;
        LogUtil.info("\n任务调度：启动更新任务");
        taskQueue[code] = WORK;
        UpdateFwTask.getUpdateFwTask().startUpdate(mContext, downFwUrl, fwNewversion, handler, updateListener, listenerBluetoothInService);
    }

    public void startSetting() {
        int code = SETTING;
        LogUtil.info("\n任务调度：启动设置任务");
        taskQueue[code] = WORK;
        SettingTask.getSettingTask().setting(readySetting, handler, settingListener, listenerBluetoothInService);
    }

    public void startHand() {
        int code = HANDLE;
        LogUtil.info("\n任务调度：启动握手任务");
        taskQueue[code] = WORK;
        HandTask.getHandTask().hand(isDeviceInfo, handler, handListener, listenerBluetoothInService);
    }

    /**
     * stopHand is called only when the handshake slot is READY or WORK; the slot keeps its value.
     */
    public void stopHandle(){
        if (taskQueue[HANDLE] != LEISURE){
            HandTask.getHandTask().stopHand();
        }
    }

    public void startAutoPrint() {
        int code = AUTO_PRINT;
        LogUtil.info("\n任务调度：启动自动打印任务");
        // With an empty queue the slot keeps its value and nothing starts.
        if (readyPrintScrips.size() > 0) {
            taskQueue[code] = WORK;
            AutoPrintTask.getAutoPrintTask().startAutoPrint(readyPrintScrips.get(0));
        }
    }

    /**
     * Cancels, in a fixed order, each task whose slot is not LEISURE, but does not reset those
     * slots unless the stopped task does so itself, as stopUpdate does for UPDATE. AUTO_PRINT and
     * STOP_FIND are left running.
     */
    public void startStopAllTask(){
        int code = STOP_ALL_TASK;
        LogUtil.info("\n任务调度：启动停止任务");
        taskQueue[code] = WORK;

        if (taskQueue[FIND] != LEISURE)
            FindDeviceTask.getFindDeviceTask().stopFindDevice(true);
        if (taskQueue[CONNECT] != LEISURE)
            ConnectDeviceTask.getConnectDeviceTask().stopConnect();
        if (taskQueue[PRINT] != LEISURE)
            PrintTask.getPrintTask().stopPrint();
        if (taskQueue[SETTING] != LEISURE)
            SettingTask.getSettingTask().stopSetting();
        if (taskQueue[HANDLE] != LEISURE)
            HandTask.getHandTask().stopHand();
        if (taskQueue[UPDATE] != LEISURE)
            UpdateFwTask.getUpdateFwTask().stopUpdate();

        taskQueue[code] = LEISURE;
        LogUtil.info("\n所有任务停止完毕");
    }
}
