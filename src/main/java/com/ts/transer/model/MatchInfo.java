/*
 * Holds the is_match flag returned by LikeUser.
 */
package com.ts.transer.model;

public class MatchInfo {
    public int is_match;
}
