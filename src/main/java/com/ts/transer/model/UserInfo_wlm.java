/*
 * Titled group of UserInfo entries with an is_show flag.
 */
package com.ts.transer.model;

import java.util.List;

public class UserInfo_wlm {
    public String title;
    public boolean is_show;
    public List<UserInfo> userInfoList;
}
