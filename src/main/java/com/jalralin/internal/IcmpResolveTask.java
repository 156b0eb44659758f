/*
 * Resolves the controller's ping host on a background thread, writes the answer back into
 * pingHost, then posts IcmpStartTask to the main-looper handler. A failed lookup keeps the earlier
 * host string.
 */
package com.jalralin.internal;

import java.net.UnknownHostException;

class IcmpResolveTask implements Runnable {
    final PingParams params;
    final SpeedtestController controller;

    IcmpResolveTask(SpeedtestController controller, PingParams pingParams) {
        this.controller = controller;
        this.params = pingParams;
    }

    public void run() {
        try {
            controller.pingHost = DnsResolver.getInstance().resolve(controller.pingHost, 10000);
        } catch (UnknownHostException e) {
        }

        controller.handler.post(new IcmpStartTask(this));
    }
}
