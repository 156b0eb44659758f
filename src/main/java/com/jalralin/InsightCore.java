/*
 * Keeps the library's shared objects in static fields that init fills. Until init runs, every
 * getter returns null, and getProjectID and getGUID throw. A second init call replaces every
 * object, including the InsightSettings, which gives a new session id.
 */
package com.jalralin;

import android.content.Context;

import com.jalralin.internal.DatabaseHelper;
import com.jalralin.internal.InsightConfig;
import com.jalralin.internal.InsightSettings;
import com.jalralin.internal.RadioController;
import com.jalralin.internal.StatsDatabase;
import com.jalralin.internal.WifiController;

/**
 * The library's start: an app calls init once, then drives tests through SpeedtestController,
 * which takes what it needs from the getters here.
 */
public final class InsightCore {
    private static InsightConfig insightConfig;
    private static InsightSettings insightSettings;
    private static RadioController radioController;
    private static WifiController wifiController;
    private static DatabaseHelper databaseHelper;
    private static StatsDatabase statsDatabase;

    private InsightCore() {
    }

    public static void init(Context context, InsightConfig config) {
        // The objects made below keep the application context rather than whatever context the
        // caller passed.
        Context app = context.getApplicationContext();
        insightConfig = config;
        // A new InsightSettings instance means a new session id. The GUID is read back from
        // preferences.
        insightSettings = new InsightSettings(app);
        radioController = new RadioController(app);
        wifiController = new WifiController(app);
        databaseHelper = new DatabaseHelper(app);
        statsDatabase = new StatsDatabase(app);
    }

    public static InsightConfig getInsightConfig() {
        return insightConfig;
    }

    public static InsightSettings getInsightSettings() {
        return insightSettings;
    }

    public static RadioController getRadioController() {
        return radioController;
    }

    public static WifiController getWifiController() {
        return wifiController;
    }

    public static DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public static StatsDatabase getStatsDatabase() {
        return statsDatabase;
    }

    /**
     * Reads project.id on every call and gets InsightConfig's default when the key is unset.
     */
    public static String getProjectID() {
        return insightConfig.getProjectId();
    }

    public static String getGUID() {
        return insightSettings.getGuid();
    }
}
