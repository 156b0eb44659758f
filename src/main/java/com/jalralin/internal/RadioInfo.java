/*
 * TestEngine keeps one of these at a step's start and end, and counts NetworkGeneration once per
 * sample for the RatShare figures.
 */
package com.jalralin.internal;

/**
 * The connection and the mobile network; NetworkGeneration names the radio technology: 2G, 3G,
 * 4G, 5GSA, WiFi or Unknown.
 */
public class RadioInfo {
    public ConnectionType ConnectionType;
    public String OperatorName;
    public String NetworkGeneration;
}
