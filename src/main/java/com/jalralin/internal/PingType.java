/*
 * The step records the chosen value in LatencyTestResult.PingType.
 */
package com.jalralin.internal;

/**
 * How the latency step probes: TCP connect or ICMP echo.
 */
public enum PingType {
    TPing, ICMP
}
