/*
 * RadioController leaves the value at Unknown when no network is connected or the network is
 * neither WiFi nor mobile.
 */
package com.jalralin.internal;

/**
 * The kind of network the device is connected to.
 */
public enum ConnectionType {
    Unknown, WiFi, Mobile
}
