/*
 * Messages of one conversation from QueryMessageSubList or QuerySystemMessageList, with conv_id, a
 * UserInfo and a can_reply flag.
 */
package com.ts.transer.model;

import java.util.List;

public class MessageInfoSubList {

    public int total;
    public int conv_id;
    public UserInfo with;
    public int can_reply;
    public List<MessageInfoSub> list;
}
