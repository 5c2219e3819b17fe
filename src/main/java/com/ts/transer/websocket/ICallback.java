package com.ts.transer.websocket;

/**
 * Result of WsManagerNew.sendReq, called once on the main thread. onSuccess gets the ack frame as
 * a String. onFail gets "error" for a transport failure or timeout, or the server's error text.
 */
public interface ICallback {
    void onSuccess(Object o);

    void onFail(WsSendInfo sendInfo, String msg);
}
