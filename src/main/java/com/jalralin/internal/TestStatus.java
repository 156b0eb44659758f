/*
 * Holds a step's mutable state. clone returns a snapshot whose sample list is separate from the
 * original's.
 */
package com.jalralin.internal;

import java.util.ArrayList;

/**
 * A step's state as its TestEngine fills it: the facts and the Min/Max/Avg/Med of its samples.
 */
class TestStatus extends StepFacts implements Cloneable {
    double MinValue;
    double MaxValue;
    double AvgValue;
    double MedValue;
    ArrayList<TestSample> MeasurementPoints = new ArrayList<>();

    @Override
    public Object clone() throws CloneNotSupportedException {
        TestStatus copy = (TestStatus) super.clone();
        // super.clone copies fields shallowly, so without a new list both copies would share and
        // grow one sample list.
        copy.MeasurementPoints = new ArrayList<>(MeasurementPoints);
        return copy;
    }
}
