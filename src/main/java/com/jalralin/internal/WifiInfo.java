/*
 * Plain copy of three connection values, filled by WifiController.
 */
package com.jalralin.internal;

/**
 * The WiFi network the device is connected to.
 */
public class WifiInfo {
    public String Ssid;
    public String Bssid;
    public int Rssi;
}
