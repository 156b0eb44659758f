/*
 * Wraps the system WifiManager, fetched once at construction, and copies the SSID, BSSID and RSSI
 * of the current connection into the library's own WifiInfo.
 */
package com.jalralin.internal;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Reads the WiFi network from WifiManager.
 */
public class WifiController {
    private final WifiManager wifiManager;

    public WifiController(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public WifiInfo getWifiInfo() {
        // The platform WifiInfo is named in full because this package declares its own WifiInfo
        // class.
        android.net.wifi.WifiInfo connection = wifiManager.getConnectionInfo();
        WifiInfo info = new WifiInfo();
        info.Ssid = connection.getSSID();
        info.Bssid = connection.getBSSID();
        info.Rssi = connection.getRssi();
        return info;
    }
}
