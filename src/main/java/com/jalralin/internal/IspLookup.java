/*
 * Finds the ISP through a lazily created shared instance. getIspInfo builds a key for the current
 * network and, when online, fetches the name on the background executor with a 10 s wait. A
 * success is cached under the key; any failure, or an offline call, falls back to the cache and
 * then to the operator name. The method is synchronized, so a second caller waits while a lookup
 * is running.
 */
package com.jalralin.internal;

import android.content.Context;
import android.util.Log;

import com.jalralin.InsightCore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Finds the ISP of the network a test runs on. What an online lookup found is kept per network
 * (the WiFi BSSID or the mobile operator), and an offline lookup answers from it, else with the
 * mobile operator's name.
 */
class IspLookup {
    private static IspLookup instance;
    private final HashMap<String, IspInfo> known = new HashMap<>();

    static synchronized IspLookup getInstance(Context context) {
        // getInstance is synchronized, so concurrent first calls still create a single instance.
        if (instance == null) instance = new IspLookup();
        return instance;
    }

    /**
     * Online lookups need a connection.
     */
    static boolean isOnlineLookupAllowed(ConnectionType connectionType) {
        // For example, Unknown allows only offline answers; WiFi and Mobile allow online lookups.
        return connectionType != ConnectionType.Unknown;
    }

    synchronized IspInfo getIspInfo(RadioInfo radioInfo, WifiInfo wifiInfo, boolean online) {
        // The key is "wifi " plus the BSSID on WiFi, and "mobile " plus the operator name
        // otherwise, including when the connection is Unknown.
        String network = radioInfo.ConnectionType == ConnectionType.WiFi ? "wifi " + wifiInfo.Bssid : "mobile " + radioInfo.OperatorName;
        if (online) {
            try {
                IspInfo info = new IspInfo();
                // The network call runs on the background executor, as Android forbids it on the main thread.
                info.IspName = ExecutorHolder.getInstance().getBackgroundExecutor().submit(IspLookup::fetchIspName).get(10, TimeUnit.SECONDS);
                info.SuccessfulIspLookup = true;
                // A later success for the same network replaces the earlier entry.
                known.put(network, info);
                return info;
            } catch (Exception e) {
                Log.w(SpeedtestController.TAG, "ISP lookup failed: " + e);
            }
        }
        // Returns the cached object itself, so an offline answer from the cache still reports
        // SuccessfulIspLookup as true.
        IspInfo info = known.get(network);
        if (info == null) {
            info = new IspInfo();
            // A new IspInfo leaves SuccessfulIspLookup false.
            info.IspName = radioInfo.OperatorName;
        }
        return info;
    }

    private static String fetchIspName() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(InsightCore.getInsightConfig().getIspLookupUrl()).openConnection();
        // Connect and read each get 10 s, but the caller's overall wait is also 10 s, so a slow
        // connect followed by a slow read ends in the fallback.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            // An empty body makes readLine return null; trim then throws, and the lookup falls
            // back like any other failure.
            return reader.readLine().trim();
        }
    }
}
