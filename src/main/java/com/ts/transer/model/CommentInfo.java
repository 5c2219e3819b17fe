package com.ts.transer.model;

public class CommentInfo {
    public int id;
    public int feed_id;
    public int user_id;
    public int is_approved;
    public UserInfo with;
    public String content;
    public long created_at;
}
