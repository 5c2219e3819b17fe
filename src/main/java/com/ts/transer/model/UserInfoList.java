/*
 * One page of users with page number, page size and total count.
 */
package com.ts.transer.model;

import java.util.List;

public class UserInfoList {
    public int page;
    public int per_page;
    public int total;
    public List<UserInfo> users;
}
