/*
 * Serializable feed post returned by QueryFeedInfoDetail and listed in FeedList, nesting a
 * UserInfo in with, its photos, the liking users and a CommentInfoList.
 */
package com.ts.transer.model;

import java.io.Serializable;
import java.util.List;

public class FeedInfo implements Serializable {
    public int id;
    public int user_id;
    public String title;
    public String content;
    public UserInfo with;
    public List<PhotoInfo> photos;
    public int comment_num;
    public int like_num;
    public long created_at;
    public int is_like;
    public List<UserInfo> likes;
    public CommentInfoList comments;
}
