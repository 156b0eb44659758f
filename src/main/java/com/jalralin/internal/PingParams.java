/*
 * The TCP latency test uses only the first address, taken from server or, when server is null,
 * from the configured ping hosts.
 */
package com.jalralin.internal;

/**
 * The latency step: count probes, sleep ms apart.
 */
class PingParams {
    ServerInfo server;
    int count;
    int sleep;
}
