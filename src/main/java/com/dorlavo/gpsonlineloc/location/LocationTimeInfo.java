package com.dorlavo.gpsonlineloc.location;

/**
 * When and how often the background service locates: the device imei, the week day mask, the
 * daily begin and end time, and the interval in seconds.
 */
public class LocationTimeInfo {
    public String imei;
    public byte week;
    public String beginTime;
    public String endTime;
    public int seconds;
}
