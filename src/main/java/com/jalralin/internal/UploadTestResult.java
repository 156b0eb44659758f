/*
 * Holds the upload step's saved result: text times, sample statistics and the samples themselves.
 */
package com.jalralin.internal;

import java.util.ArrayList;

/**
 * The upload step's result, in bit/s.
 */
public class UploadTestResult extends StepFacts {
    public String TimestampOnStart;
    public String TimestampOnEnd;
    public double MinValue;
    public double MaxValue;
    public double AvgValue;
    public double MedValue;
    /**
     * This stays null until it is set; a full test run expects 35 samples here.
     */
    public ArrayList<TestSample> MeasurementPointsUpload;
}
