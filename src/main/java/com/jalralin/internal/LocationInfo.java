/*
 * Filled by LocationProvider; with no fix, Provider stays null and the numbers stay 0.
 */
package com.jalralin.internal;

/**
 * The last known location, empty when there is none.
 */
public class LocationInfo {
    public String Provider;
    public double Latitude;
    public double Longitude;
    public float Accuracy;
}
