/*
 * Search filter settings: age bounds, gender, location names and ids, and verified and online
 * flags, close to the parameters FindUserMain and SearchUserMain send.
 */
package com.ts.transer.model;

public class SearchFilterInfo {
    public int filter_min_age;
    public String country_iso;
    public String gender;
    public String country_name;
    public String state_name;
    public int verified;
    public String city_name;
    public String city_id;
    public int user_id;
    public String state_id;
    public String country_id;
    public int is_online;
    public int filter_max_age;
}
