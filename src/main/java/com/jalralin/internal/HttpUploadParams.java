/*
 * TestEngine reads server.ips directly for HTTP transfers and uses a single connection, so server
 * must be set.
 */
package com.jalralin.internal;

/**
 * An HTTP upload for testDuration ms.
 */
class HttpUploadParams {
    ServerInfo server;
    int testDuration;
    int reportingInterval;
}
