/*
 * Stand-in for com.google.android.gms.location.LocationCallback of Google Play services location
 * (play-services-location): receives location results and availability changes.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }

    public void onLocationAvailability(LocationAvailability locationAvailability) {
    }
}
