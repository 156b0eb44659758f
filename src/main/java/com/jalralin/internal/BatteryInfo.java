/*
 * Filled by BatteryProvider; Level stays -1 when no battery intent is available.
 */
package com.jalralin.internal;

/**
 * The battery level in percent (-1 when unknown) and whether it charges.
 */
public class BatteryInfo {
    public int Level;
    public boolean Charging;
}
