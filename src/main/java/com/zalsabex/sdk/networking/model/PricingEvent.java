/*
 * Plain holder with public mutable fields and no logic; times are longs and items an int array.
 */
package com.zalsabex.sdk.networking.model;

/** An event of the event pricing list, as EventPricingResp reads it. */
public class PricingEvent {
    public int id;
    public String type;
    public long start_time;
    public long end_time;
    public int available_times;
    public int total_times;
    public int status;
    public int[] items;
}
