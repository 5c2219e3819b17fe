/*
 * Total count and the buzz list returned by QueryNotification.
 */
package com.ts.transer.model;

import java.util.List;

public class NotificationInfoList {
    public int total;
    public List<NotificationInfo> buzz;
}
