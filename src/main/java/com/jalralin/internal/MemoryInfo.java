/*
 * SystemInfo copies these from ActivityManager.MemoryInfo's availMem and totalMem.
 */
package com.jalralin.internal;

/**
 * The device's memory in bytes.
 */
public class MemoryInfo {
    public long AvailableMemory;
    public long TotalMemory;
}
