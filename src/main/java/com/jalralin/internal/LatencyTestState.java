/*
 * TestEngine.summarize sets Jitter only on this subclass; with a single sample it is 0.
 */
package com.jalralin.internal;

/**
 * The latency step's state; Jitter is the mean difference of consecutive RTTs in ms.
 */
class LatencyTestState extends TestStatus {
    double Jitter;
}
