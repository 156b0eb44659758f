/*
 * Plain holder; TimeUtils fills both fields from one clock reading.
 */
package com.jalralin.internal;

/**
 * The wall clock time, in milliseconds and as text.
 */
public class TimeInfo {
    public long Timestamp;
    public String TimestampTableau;
}
