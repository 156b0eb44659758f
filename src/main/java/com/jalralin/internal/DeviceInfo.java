/*
 * SystemInfo.getDeviceInfo fills these from Build's manufacturer, model and release fields.
 */
package com.jalralin.internal;

/**
 * The device and its Android version.
 */
public class DeviceInfo {
    public String Manufacturer;
    public String Model;
    public String OsVersion;
}
