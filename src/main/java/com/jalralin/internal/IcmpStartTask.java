/*
 * Runs on the main thread after host resolution. It creates and initializes a new TestEngine for
 * the controller and starts an ICMP test against the first address in the params' server list.
 */
package com.jalralin.internal;

class IcmpStartTask implements Runnable {
    final IcmpResolveTask task;

    IcmpStartTask(IcmpResolveTask task) {
        this.task = task;
    }

    public void run() {
        this.task.controller.testEngine = new TestEngine(task.controller, task.controller.context);
        this.task.controller.testEngine.initialize();
        this.task.controller.testEngine.startIcmpTest(this.task.params.server.ips[0], this.task.params.count, this.task.params.sleep, 10000, 56, false, false, TriggerType.Manual);
    }
}
