/*
 * Both phases come through one method, told apart by the code.
 */
package cn.quavero.gtx.listener;

/**
 * Firmware update progress: code 1 while downloading, 2 while installing, with the per cent done.
 */
public interface OnUpdateFwListener {
    void returnResult(int code, int progress);
}
