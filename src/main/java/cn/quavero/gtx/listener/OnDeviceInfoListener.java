/*
 * Both outcomes come through one call, so check the code before reading the info.
 */
package cn.quavero.gtx.listener;

import cn.quavero.gtx.GTXDeviceInfo;

/**
 * Device or paper info, with code 1, or the failure code and null.
 */
public interface OnDeviceInfoListener {
    void returnResult(int code, GTXDeviceInfo deviceInfo);
}
