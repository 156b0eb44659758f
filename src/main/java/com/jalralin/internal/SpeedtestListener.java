/*
 * onProgress carries transfer samples and onProgressCount carries latency probes, mirroring the
 * TestCallback methods of the same names.
 */
package com.jalralin.internal;

/**
 * What an app hears from SpeedtestController, always on the main thread.
 */
public interface SpeedtestListener {
    void onStateChanged(ListenerEvent event);

    void onLatencyTestResult(LatencyTestResult result);

    void onDownloadTestResult(DownloadTestResult result);

    void onUploadTestResult(UploadTestResult result);

    /**
     * A transfer sample: value in bit/s, progress in ms since the step began.
     */
    void onProgress(float value, long progress);

    /**
     * A probe's RTT in ms, progress the number of probes done.
     */
    void onProgressCount(float value, int progress);
}
