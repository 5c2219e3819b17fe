/*
 * Serializable user profile returned by CreateUser, LoginUser and the profile calls, and nested in
 * feed, chat, comment and notification models. It mixes profile text, City, State and Country
 * objects, photos and feeds, and VIP, boost, like, block and match state as int flags and long
 * times. AccessEntity carries the credentials a server reply may include.
 */
package com.ts.transer.model;

import java.io.Serializable;
import java.util.List;

public class UserInfo implements Serializable{
    public int user_id;
    public AccessEntity access;
    public String email;
    public String photo_url;
    public int age;
    public int gender;
    public String lookfor;
    public int relationship;
    public int is_boost;
    public int verified;
    public List<FeedInfo> feeds;
    public List<PhotoInfo> photos;
    public String nickname;
    public City city;
    public State state;
    public Country country;

    public String birth;
    public int block_num;
    public String bio;
    public long created_at;
    public int is_match;
    public int is_online;
    public int notification;
    public int is_other_side_sent;
    public int status;
    public long vip_start_time;
    public int orientation;
    public int free_chat_num;
    public int is_bookmarked;
    public int is_blocked;

    public long vip_expire_time;
    public int is_vip;

    public long like_time;
    public int is_like;

    public int is_viewed;

    /**
     * Token, secret and expiry as sent by the server; the token and secret that
     * ApiClient.revokeToken sends come from the "setting" preferences, not from this object.
     */
    public static class AccessEntity {
        public String token;
        public String secret;
        public int expires;
    }
}
