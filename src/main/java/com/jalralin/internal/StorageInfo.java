/*
 * Read by StatFs on the partition holding the app's files directory; FreeBytes counts only the
 * blocks available to the app.
 */
package com.jalralin.internal;

/**
 * The app's storage in bytes.
 */
public class StorageInfo {
    public long TotalBytes;
    public long FreeBytes;
}
