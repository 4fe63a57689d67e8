/*
 * Runs one step of the auto-print queue: TaskControl holds the ready scripts and the slot state,
 * and each call prints one script and updates both.
 */
package cn.quavero.gtx.task;

import cn.quavero.gtx.GTXScrip;

/**
 * Prints the queued scripts of TaskControl one at a time.
 */
public class AutoPrintTask {
    static AutoPrintTask autoPrintTask;

    public static AutoPrintTask getAutoPrintTask() {
        if (autoPrintTask == null) {
            autoPrintTask = new AutoPrintTask();
        }
        return autoPrintTask;
    }

    /**
     * Prints the script through PrintTask, takes it off the queue, and leaves the auto-print slot
     * ready while scripts remain.
     */
    public void startAutoPrint(GTXScrip gtxScrip) {
        TaskControl taskControl = TaskControl.getTaskControl();
        PrintTask.getPrintTask().print(gtxScrip, taskControl.handler, null, taskControl.listenerBluetoothInService);
        // The script is removed only after print has been called, so the slot state set next
        // reflects whether any other script is still waiting.
        taskControl.readyPrintScrips.remove(gtxScrip);
        taskControl.taskQueue[TaskControl.AUTO_PRINT] = taskControl.readyPrintScrips.isEmpty() ? TaskControl.LEISURE : TaskControl.READY;
    }
}
