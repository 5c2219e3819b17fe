package com.ts.transer.websocket;

/**
 * One chat request sent over the websocket. reqId goes out as "_id" and comes back in the ack.
 */
public class WsSendInfo {
    public String type;
    public String to_id;
    public String text;
    public int reqCount;
    public long reqId;
}
