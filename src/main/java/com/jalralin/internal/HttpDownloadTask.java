/*
 * Posted by SpeedtestController 500 ms after the download step begins. It creates and initializes
 * a fresh TestEngine, with the controller as callback, and starts the HTTP download using the
 * result's download measurement type.
 */
package com.jalralin.internal;

class HttpDownloadTask implements Runnable {
    final HttpDownloadParams params;
    final SpeedtestController controller;

    HttpDownloadTask(SpeedtestController controller, HttpDownloadParams httpDownloadParams) {
        this.controller = controller;
        this.params = httpDownloadParams;
    }

    public void run() {
        controller.testEngine = new TestEngine(controller, controller.context);
        controller.testEngine.initialize();
        controller.testEngine.startHttpDownloadTest(params, controller.result.DownloadTest.MeasurementType, false, TriggerType.Manual);
    }
}
