/*
 * Posted by SpeedtestController 500 ms after the download step begins. It creates and initializes
 * a fresh TestEngine, switches it to TCP mode before starting, and runs the TCP download with the
 * result's download measurement type.
 */
package com.jalralin.internal;

class TcpDownloadTask implements Runnable {
    final TcpDownloadParams params;
    final SpeedtestController controller;

    TcpDownloadTask(SpeedtestController controller, TcpDownloadParams tcpDownloadParams) {
        this.controller = controller;
        this.params = tcpDownloadParams;
    }

    public void run() {
        controller.testEngine = new TestEngine(controller, controller.context);
        controller.testEngine.initialize();
        controller.testEngine.setTcpMode(true);
        controller.testEngine.startTcpDownloadTest(params, controller.result.DownloadTest.MeasurementType, false, TriggerType.Manual);
    }
}
