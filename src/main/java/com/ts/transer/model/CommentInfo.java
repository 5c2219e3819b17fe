/*
 * Serializable feed comment record; with holds a nested UserInfo for the related user.
 */
package com.ts.transer.model;

import java.io.Serializable;

public class CommentInfo implements Serializable {
    public int id;
    public int feed_id;
    public int user_id;
    public int is_approved;
    public UserInfo with;
    public String content;
    public long created_at;
}
