/*
 * Runs InetAddress.getByName on the shared background executor and waits at most timeoutMs. A
 * timeout, an interruption or a failed lookup all cancel the task and surface as
 * UnknownHostException naming the host.
 */
package com.jalralin.internal;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Resolves a host name to its address text, giving up after a timeout.
 */
class DnsResolver {
    private static final DnsResolver INSTANCE = new DnsResolver();

    static DnsResolver getInstance() {
        return INSTANCE;
    }

    String resolve(String host, int timeoutMs) throws UnknownHostException {
        // The lookup runs on a pool thread, so the wait below can be bounded.
        Future<InetAddress> lookup = ExecutorHolder.getInstance().getBackgroundExecutor().submit(() -> InetAddress.getByName(host));
        try {
            return lookup.get(timeoutMs, TimeUnit.MILLISECONDS).getHostAddress();
        } catch (Exception e) {
            // cancel(true) interrupts the pool thread if the lookup is still running.
            lookup.cancel(true);
            throw new UnknownHostException(host);
        }
    }
}
