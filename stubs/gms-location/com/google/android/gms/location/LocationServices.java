/*
 * Stand-in for com.google.android.gms.location.LocationServices of Google Play services location
 * (play-services-location; the fused location provider runs inside Google Play services). Hands out the stand-in
 * FusedLocationProviderClient.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient();
    }
}
