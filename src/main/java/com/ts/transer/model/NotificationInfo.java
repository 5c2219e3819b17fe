/*
 * Notification entry listed in NotificationInfoList, with a nested FeedInfo and UserInfo.
 */
package com.ts.transer.model;

public class NotificationInfo {
    public int buzz_id;
    public String text;
    public long created_at;
    public int type;
    public FeedInfo feed;
    public int is_viewed;
    public UserInfo with;
}
