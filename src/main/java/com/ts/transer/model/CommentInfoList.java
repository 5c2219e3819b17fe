/*
 * Total count plus a list of CommentInfo, nested inside FeedInfo.
 */
package com.ts.transer.model;

import java.io.Serializable;
import java.util.List;

public class CommentInfoList implements Serializable {
    public int total;
    public List<CommentInfo> comments;
}
