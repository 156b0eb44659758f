/*
 * Each RatShare field is a fraction from 0 to 1; TestEngine.summarize sets the fields of the same
 * names as a generation's sample count divided by all samples. Server is the resolved address
 * text, and IpVersion is 4 or 6.
 */
package com.jalralin.internal;

/**
 * What a step records beside its figures: the share of its samples per radio technology, the
 * server address and the protocol it used, and its success.
 */
public class StepFacts extends TestFacts {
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
