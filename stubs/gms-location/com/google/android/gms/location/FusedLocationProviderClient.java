/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient of Google Play services location
 * (play-services-location; the fused location provider runs inside Google Play services). It knows no position of its
 * own: like a device without a fix it reports the location as unavailable, until a test puts the provider in mock mode
 * and sets a mock location (setMockMode / setMockLocation, as on the real client); then every location request is
 * answered with that position. Callbacks arrive on the given looper (the caller's when null), as with the real client.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FusedLocationProviderClient {

    private static volatile boolean mockMode;
    private static volatile Location mockLocation;

    private final Set<LocationCallback> callbacks = Collections.newSetFromMap(new ConcurrentHashMap<>());

    FusedLocationProviderClient() {
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        callbacks.add(callback);
        Looper target = looper != null ? looper : (Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        new Handler(target).post(() -> {
            if (!callbacks.contains(callback)) {
                return;
            }
            Location location = mockMode ? mockLocation : null;
            if (location != null) {
                callback.onLocationAvailability(new LocationAvailability(true));
                callback.onLocationResult(LocationResult.create(Collections.singletonList(new Location(location))));
            } else {
                callback.onLocationAvailability(new LocationAvailability(false));
            }
        });
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        callbacks.remove(callback);
        return Tasks.forResult(null);
    }

    public Task<Void> setMockMode(boolean isMockMode) {
        mockMode = isMockMode;
        if (!isMockMode) {
            mockLocation = null;
        }
        return Tasks.forResult(null);
    }

    public Task<Void> setMockLocation(Location location) {
        if (!mockMode) {
            return Tasks.forException(new SecurityException("Not in mock mode"));
        }
        mockLocation = location;
        return Tasks.forResult(null);
    }
}
