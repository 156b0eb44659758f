/*
 * Keeps the Properties it is given rather than copying them, and reads a key on every getter call,
 * so later changes to the Properties show through. Numeric keys are trimmed and parsed with
 * Integer.parseInt, so a non-numeric value throws NumberFormatException at the getter. Flags are
 * true only for "true" in any case. Host lists are returned as written, and TestEngine splits them
 * on commas.
 */
package com.jalralin.internal;

import java.util.Properties;

/**
 * The library's settings, read from the Properties that the app hands to InsightCore.init. Each
 * getter reads one key (README lists them) and falls back to a default; no default names a server.
 */
public class InsightConfig {
    private final Properties properties;

    public InsightConfig(Properties properties) {
        this.properties = properties;
    }

    public String getProjectId() {
        return properties.getProperty("project.id", "");
    }

    /**
     * Comma-separated, as are the download and upload hosts.
     */
    public String getSpeedtestPingHost() {
        // TestEngine's TCP latency test resolves and probes only the first entry of this list.
        return properties.getProperty("speedtest.ping.hosts", "");
    }

    public String getSpeedtestDownloadHosts() {
        return properties.getProperty("speedtest.download.hosts", "");
    }

    public String getSpeedtestUploadHosts() {
        return properties.getProperty("speedtest.upload.hosts", "");
    }

    public int getSpeedtestServerPort() {
        // The one port used for the latency connects and for every transfer socket.
        return number("speedtest.server.port", 20000);
    }

    public int getSpeedtestSocketCount() {
        return number("speedtest.sockets", 4);
    }

    public int getSpeedtestPingCount() {
        return number("speedtest.ping.count", 10);
    }

    public boolean useSpeedtestIcmpPing() {
        return flag("speedtest.ping.icmp");
    }

    public boolean useSpeedtestHttpFileDownload() {
        return flag("speedtest.download.http");
    }

    public boolean useSpeedtestHttpFileUpload() {
        return flag("speedtest.upload.http");
    }

    public boolean isStatsDatabaseEnabled() {
        return flag("stats.database");
    }

    /**
     * The address whose answer, by HTTP GET, names the ISP.
     */
    public String getIspLookupUrl() {
        // IspLookup reads only the first line of the response.
        return properties.getProperty("isp.lookup.url", "");
    }

    private int number(String key, int fallback) {
        // For example, " 8080 " gives 8080, while "abc" throws.
        return Integer.parseInt(properties.getProperty(key, String.valueOf(fallback)).trim());
    }

    private boolean flag(String key) {
        // "TRUE" gives true; "yes" or "1" gives false.
        return Boolean.parseBoolean(properties.getProperty(key, "false").trim());
    }
}
