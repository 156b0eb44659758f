/*
 * Posted by SpeedtestController 500 ms after the upload step begins. It creates and initializes a
 * fresh TestEngine, with the controller as callback, and starts the HTTP upload using the result's
 * upload measurement type.
 */
package com.jalralin.internal;

class HttpUploadTask implements Runnable {
    final HttpUploadParams params;
    final SpeedtestController controller;

    HttpUploadTask(SpeedtestController controller, HttpUploadParams httpUploadParams) {
        this.controller = controller;
        this.params = httpUploadParams;
    }

    public void run() {
        controller.testEngine = new TestEngine(controller, controller.context);
        controller.testEngine.initialize();
        controller.testEngine.startHttpUploadTest(params, controller.result.UploadTest.MeasurementType, false, TriggerType.Manual);
    }
}
