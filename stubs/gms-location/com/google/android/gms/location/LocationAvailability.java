/*
 * Stand-in for com.google.android.gms.location.LocationAvailability of Google Play services location
 * (play-services-location): whether locations can currently be had.
 */
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
