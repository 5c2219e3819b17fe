/*
 * Flat record of push_type, match_user_id, photo_url, nickname and no_id.
 */
package com.ts.transer.model;

public class NotificationInfo_1 {
    public String push_type;
    public int match_user_id;
    public String photo_url;
    public String nickname;
    public int no_id;
}
