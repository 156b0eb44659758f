/*
 * TestEngine reads server.ips directly for HTTP transfers and uses a single connection, so server
 * must be set.
 */
package com.jalralin.internal;

/**
 * An HTTP download for testDuration ms.
 */
class HttpDownloadParams {
    ServerInfo server;
    int testDuration;
    int reportingInterval;
}
