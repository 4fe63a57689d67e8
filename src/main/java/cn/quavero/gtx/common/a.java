/*
 * Answers whether a package name is a host package by asking FindDeviceTask's shared instance,
 * through one lazily made instance that keeps no state of its own.
 */
package cn.quavero.gtx.common;

import cn.quavero.gtx.task.FindDeviceTask;

/**
 * The host package check of GTX.init: only the host packages that FindDeviceTask's device map
 * names pass without the AK check.
 */
public class a {
    static a instance;

    public static a a() {
        if (instance == null) {
            instance = new a();
        }
        return instance;
    }

    public boolean a(String packageName) {
        return FindDeviceTask.getFindDeviceTask().isHostPackage(packageName);
    }
}
