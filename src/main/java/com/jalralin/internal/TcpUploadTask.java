/*
 * Posted by SpeedtestController 500 ms after the upload step begins. It creates and initializes a
 * fresh TestEngine, switches it to TCP mode before starting, and runs the TCP upload with the
 * result's upload measurement type.
 */
package com.jalralin.internal;

class TcpUploadTask implements Runnable {
    final TcpUploadParams params;
    final SpeedtestController controller;

    TcpUploadTask(SpeedtestController controller, TcpUploadParams tcpUploadParams) {
        this.controller = controller;
        this.params = tcpUploadParams;
    }

    public void run() {
        controller.testEngine = new TestEngine(controller, controller.context);
        controller.testEngine.initialize();
        controller.testEngine.setTcpMode(true);
        controller.testEngine.startTcpUploadTest(params, controller.result.UploadTest.MeasurementType, false, TriggerType.Manual);
    }
}
