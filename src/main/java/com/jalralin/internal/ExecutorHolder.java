/*
 * One cached thread pool shared by DnsResolver and IspLookup. It creates threads on demand and
 * reuses idle ones. Nothing in this class shuts the pool down.
 */
package com.jalralin.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the one background executor, for work that must stay off the main thread.
 */
class ExecutorHolder {
    private static final ExecutorHolder INSTANCE = new ExecutorHolder();
    private final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();

    static ExecutorHolder getInstance() {
        return INSTANCE;
    }

    ExecutorService getBackgroundExecutor() {
        return backgroundExecutor;
    }
}
