/*
 * Holds seven device snapshots, each taken at the start and again at the end. These are public
 * fields with no logic, and each one stays null until a caller assigns it.
 */
package com.jalralin.internal;

/**
 * The device facts at the start and at the end of a test or of one of its steps.
 */
public class TestFacts {
    public TimeInfo TimeInfoOnStart;
    public BatteryInfo BatteryInfoOnStart;
    public LocationInfo LocationInfoOnStart;
    public MemoryInfo MemoryInfoOnStart;
    public RadioInfo RadioInfoOnStart;
    public TrafficInfo TrafficInfoOnStart;
    public WifiInfo WifiInfoOnStart;
    /**
     * Each End field below pairs with the Start field of the same type above.
     */
    public TimeInfo TimeInfoOnEnd;
    public BatteryInfo BatteryInfoOnEnd;
    public LocationInfo LocationInfoOnEnd;
    public MemoryInfo MemoryInfoOnEnd;
    public RadioInfo RadioInfoOnEnd;
    public TrafficInfo TrafficInfoOnEnd;
    public WifiInfo WifiInfoOnEnd;
}
