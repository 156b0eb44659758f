/*
 * Reads the battery state on demand; nothing is cached between calls.
 */
package com.jalralin.internal;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the battery from the sticky battery intent.
 */
class BatteryProvider {
    private final Context context;

    BatteryProvider(Context context) {
        this.context = context;
    }

    BatteryInfo getBatteryInfo() {
        BatteryInfo info = new BatteryInfo();
        info.Level = -1;
        // With a null receiver this registers nothing and returns the last sticky
        // ACTION_BATTERY_CHANGED intent, or null.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            // Scales the level to percent with integer division; for example, level 45 of scale 50
            // gives 90.
            info.Level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            info.Charging = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        }
        return info;
    }
}
