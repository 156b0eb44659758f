/*
 * TestEngine opens testSockets connections in turn over the addresses and takes measureLength /
 * reportingInterval samples, one every reportingInterval ms.
 */
package com.jalralin.internal;

/**
 * A TCP download over testSockets connections for measureLength ms.
 */
class TcpDownloadParams {
    ServerInfo server;
    int testSockets;
    int measureLength;
    int reportingInterval;
}
