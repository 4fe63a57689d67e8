/*
 * Splits a reply body into its type byte and payload. For firmware replies UpdateFwTask acts
 * first, so the listener hears the reply only after the install has moved on or restarted.
 */
package cn.quavero.gtx.util;

import cn.quavero.gtx.listener.OnBluetoothListener;
import cn.quavero.gtx.task.UpdateFwTask;

import java.util.Arrays;

/**
 * Hands a printer reply [type, payload...] on to its listener as returnResult(type, payload).
 * A firmware reply (type 4) first drives the install: a packet taken moves on to the next one,
 * a packet refused goes again.
 */
public class ResultDispatcher {
    public static void dispatch(OnBluetoothListener listener, byte[] body) {
        if (body.length == 0) {
            return;
        }
        byte[] payload = Arrays.copyOfRange(body, 1, body.length);
        if (body[0] == 4) {
            if (UpdateFwTask.checkReturnRead(payload)) {
                UpdateFwTask.currPacketCoding++;
                UpdateFwTask.sendPkg();
            } else {
                UpdateFwTask.getUpdateFwTask().reStartInstall();
            }
        }
        // The type stays a signed byte, so types above 127 reach the listener as negative numbers;
        // body [4, 1] gives (4, [1]).
        listener.returnResult(body[0], payload);
    }
}
