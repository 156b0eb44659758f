/*
 * Plain value-and-offset pair; nothing here checks the units or the sign.
 */
package com.jalralin.internal;

/**
 * One measured value (bit/s for a transfer, milliseconds for a probe), Delta ms into its step.
 */
public class TestSample {
    public double Value;
    public long Delta;
}
