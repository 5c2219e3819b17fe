/*
 * Total count and one page of FeedInfo from QueryFeedList or QueryMyFeedList.
 */
package com.ts.transer.model;

import java.util.List;

public class FeedList {
    public int total;
    public List<FeedInfo> feeds;
}
