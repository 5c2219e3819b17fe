/*
 * Carries the free chat count returned by QueryLeftChatNum.
 */
package com.ts.transer.model;

public class ChatNumLeft {
    public int free_chat_num;
}
