/*
 * RttMin to RttMed are whole milliseconds, while Jitter keeps its fraction. PingType records which
 * kind of probe the step used.
 */
package com.jalralin.internal;

import java.util.ArrayList;

/**
 * The latency step's result; RTTs in whole milliseconds, Jitter in milliseconds.
 */
public class LatencyTestResult extends StepFacts {
    public String TimestampOnStart;
    public String TimestampOnEnd;
    public PingType PingType;
    public double Jitter;
    public int RttMin;
    public int RttMax;
    public int RttAvg;
    public int RttMed;
    public ArrayList<TestSample> MeasurementPointsLatency;
}
