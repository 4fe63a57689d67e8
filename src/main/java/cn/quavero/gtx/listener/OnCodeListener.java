/*
 * Guarded GTX calls answer through it when refused: -1002 before init, -1001 for an unverified AK.
 */
package cn.quavero.gtx.listener;

/**
 * A task's result code: 1 done, negative on failure.
 */
public interface OnCodeListener {
    void returnResult(int code);
}
