/*
 * Single chat message listed in MessageInfoSubList and nested as a session's last_message,
 * carrying conversation, user, from and to ids plus timing fields.
 */
package com.ts.transer.model;

/**
 * a message
 */
public class MessageInfoSub {
    public int state;
    public int id;
    public String message;
    public long reqId;
    public long time;
    public int msg_type;
    public int conv_id;
    public int user_id;
    public int from_id;
    public int to_id;

    public boolean show_time;
    public String addtime;

}
