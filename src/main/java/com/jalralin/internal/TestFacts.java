package com.jalralin.internal;

/**
 * What a step records beside its figures: the device facts at its start and end, the share of its
 * samples per radio technology, the server address and the protocol it used, and its success.
 */
public class TestFacts {
    public TimeInfo TimeInfoOnStart;
    public BatteryInfo BatteryInfoOnStart;
    public LocationInfo LocationInfoOnStart;
    public MemoryInfo MemoryInfoOnStart;
    public RadioInfo RadioInfoOnStart;
    public TrafficInfo TrafficInfoOnStart;
    public WifiInfo WifiInfoOnStart;
    public TimeInfo TimeInfoOnEnd;
    public BatteryInfo BatteryInfoOnEnd;
    public LocationInfo LocationInfoOnEnd;
    public MemoryInfo MemoryInfoOnEnd;
    public RadioInfo RadioInfoOnEnd;
    public TrafficInfo TrafficInfoOnEnd;
    public WifiInfo WifiInfoOnEnd;
    public double RatShare2G;
    public double RatShare3G;
    public double RatShare4G;
    public double RatShare4G5G;
    public double RatShare5GSA;
    public double RatShareWiFi;
    public double RatShareUnknown;
    public String Server;
    public int IpVersion;
    public MeasurementType MeasurementType;
    public boolean Success;
}
