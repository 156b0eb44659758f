/*
 * Static readers that each make one system query and return a new object, with no caching.
 * TestEngine calls the memory and traffic readers at each step's start and end.
 */
package com.jalralin.internal;

import android.app.ActivityManager;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.os.StatFs;

/**
 * Reads the device, its storage, memory and traffic counters from Android's own services.
 */
class SystemInfo {
    static DeviceInfo getDeviceInfo(Context context) {
        DeviceInfo info = new DeviceInfo();
        info.Manufacturer = Build.MANUFACTURER;
        info.Model = Build.MODEL;
        info.OsVersion = Build.VERSION.RELEASE;
        return info;
    }

    static StorageInfo getStorageInfo(Context context) {
        // Measures the partition that holds the app's private files directory.
        StatFs stat = new StatFs(context.getFilesDir().getPath());
        StorageInfo info = new StorageInfo();
        info.TotalBytes = stat.getTotalBytes();
        info.FreeBytes = stat.getAvailableBytes();
        return info;
    }

    static MemoryInfo getMemoryInfo(Context context) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        MemoryInfo info = new MemoryInfo();
        info.AvailableMemory = memory.availMem;
        info.TotalMemory = memory.totalMem;
        return info;
    }

    static TrafficInfo getTrafficInfo() {
        TrafficInfo info = new TrafficInfo();
        // These are device-wide totals since boot, so the difference between a step's start and
        // end readings includes traffic from every app.
        info.RxBytes = TrafficStats.getTotalRxBytes();
        info.TxBytes = TrafficStats.getTotalTxBytes();
        return info;
    }
}
