/*
 * Two raw byte counters with no logic of their own.
 */
package com.jalralin.internal;

/**
 * The bytes the device received and sent since boot.
 */
public class TrafficInfo {
    public long RxBytes;
    public long TxBytes;
}
