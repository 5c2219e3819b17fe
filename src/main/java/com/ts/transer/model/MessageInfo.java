/*
 * Chat session entry listed in MessageInfoList and returned by QueryConvId, pairing a conversation
 * id, type and unread count with its last MessageInfoSub and a FromUser profile snapshot in with.
 */
package com.ts.transer.model;

/**
 * a chat session
 */
public class MessageInfo {
    public int conv_id;
    public MessageInfoSub last_message;
    public FromUser with;
    public int type;
    public int unread_cnt;

    public static class FromUser{
        public int is_blocked;
        public int is_vip;
        public int user_id;
        public String nickname;
        public String birth;
        public int age;
        public int gender;
        public String photo_url;
        public int status;
        public int is_other_side_sent;
        public int is_match;
    }
}
