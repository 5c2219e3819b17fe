/*
 * Boost status fields read from the GetBoostInfo response payload.
 */
package com.ts.transer.model;

public class BoostInfo {
    public long start_time;
    public String title;
    public String id;
    public long to_time;
}
