/*
 * The GUID survives restarts in the private "insight" preferences under "guid". The session id is
 * new for each instance.
 */
package com.jalralin.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's GUID, made once and kept in SharedPreferences, and the id of this session.
 */
public class InsightSettings {
    private final String guid;
    private final String sessionId = UUID.randomUUID().toString();

    public InsightSettings(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("insight", Context.MODE_PRIVATE);
        String saved = preferences.getString("guid", null);
        // The GUID is created only on first use, when no saved value exists.
        if (saved == null) {
            saved = UUID.randomUUID().toString();
            // apply writes in the background; the field below uses the value at once either way.
            preferences.edit().putString("guid", saved).apply();
        }
        guid = saved;
    }

    public String getGuid() {
        return guid;
    }

    public String getSessionId() {
        return sessionId;
    }
}
