/*
 * TestEngine opens testSockets connections in turn over the addresses and takes measureLength /
 * reportingInterval samples, one every reportingInterval ms.
 */
package com.jalralin.internal;

/**
 * A TCP upload over testSockets connections for measureLength ms.
 */
class TcpUploadParams {
    ServerInfo server;
    int testSockets;
    int measureLength;
    int reportingInterval;
}
