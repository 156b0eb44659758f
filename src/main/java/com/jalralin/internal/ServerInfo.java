/*
 * When set on the params, TestEngine uses these addresses instead of the configured hosts and
 * resolves the first one for Server and IpVersion.
 */
package com.jalralin.internal;

/**
 * The addresses a step measures against.
 */
class ServerInfo {
    String[] ips;
}
