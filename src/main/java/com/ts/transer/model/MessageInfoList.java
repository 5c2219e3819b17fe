/*
 * One page of chat sessions in list plus a separate match list of UserInfo.
 */
package com.ts.transer.model;

import java.util.List;

public class MessageInfoList {
    public int total;
    public List<MessageInfo> list;
    public List<UserInfo> match;
}
