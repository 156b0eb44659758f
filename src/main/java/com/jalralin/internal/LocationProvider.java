/*
 * Makes no location request of its own. It compares the cached fixes of the enabled providers, so
 * the answer can be old, or empty when no provider has a fix.
 */
package com.jalralin.internal;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the newest last known location of the enabled providers; without the location permission
 * the info stays empty.
 */
class LocationProvider {
    private final LocationManager locationManager;

    LocationProvider(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    LocationInfo getLocationInfo() {
        LocationInfo info = new LocationInfo();
        try {
            Location newest = null;
            // getProviders(true) lists only the providers that are enabled.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Keeps the newest fix by timestamp; for example, gps at 1000 and network at 1500
                // gives network, and a tie keeps the first one seen.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
            }
            if (newest != null) {
                info.Provider = newest.getProvider();
                info.Latitude = newest.getLatitude();
                info.Longitude = newest.getLongitude();
                info.Accuracy = newest.getAccuracy();
            }
        } catch (SecurityException e) {
            // the app holds no location permission
        }
        return info;
    }
}
