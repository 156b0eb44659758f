/*
 * In the shown engine, every call comes from the step thread, so an implementation must hand
 * results to any other thread itself.
 */
package com.jalralin.internal;

/**
 * How a TestEngine reports, from its own thread.
 */
interface TestCallback {
    void onProgress(float value, long progress);

    void onIntermediateProgress(float value, long progress);

    void onProgressCount(float value, int progress);

    void onStatusMessage(float value, String message, int addr, int port);

    void onTestEvent(TestEvent event, TestSample sample, long time);
}
