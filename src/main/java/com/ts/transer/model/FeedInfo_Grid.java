/*
 * Holds three FeedInfo slots side by side; any slot not assigned stays null.
 */
package com.ts.transer.model;

public class FeedInfo_Grid {
    public FeedInfo feedInfo_1;
    public FeedInfo feedInfo_2;
    public FeedInfo feedInfo_3;
}
