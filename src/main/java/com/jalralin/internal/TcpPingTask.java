/*
 * Posted without delay to the main-looper handler for the TCP latency step. It creates and
 * initializes a new TestEngine for the controller, enables TCP mode, then starts the latency test
 * with the stored measurement type.
 */
package com.jalralin.internal;

class TcpPingTask implements Runnable {
    final PingParams params;
    final SpeedtestController controller;

    TcpPingTask(SpeedtestController controller, PingParams pingParams) {
        this.controller = controller;
        this.params = pingParams;
    }

    public void run() {
        controller.testEngine = new TestEngine(controller, controller.context);
        controller.testEngine.initialize();
        controller.testEngine.setTcpMode(true);
        controller.testEngine.startLatencyTest(params, controller.result.LatencyTest.MeasurementType, false, TriggerType.Manual);
    }
}
