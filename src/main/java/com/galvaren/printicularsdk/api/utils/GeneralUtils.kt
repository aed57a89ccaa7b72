package com.galvaren.printicularsdk.api.utils

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object GeneralUtils {
    private const val EARTH_RADIUS_MILES = 3958.8

    /**
     * Great-circle (haversine) distance in miles between two points given in degrees, e.g. about
     * 2446 miles from New York (40.7128, -74.0060) to Los Angeles (34.0522, -118.2437).
     */
    fun distanceMile(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val deltaPhi = Math.toRadians(lat2 - lat1)
        val deltaLambda = Math.toRadians(lon2 - lon1)
        val a = sin(deltaPhi / 2).pow(2) + cos(phi1) * cos(phi2) * sin(deltaLambda / 2).pow(2)
        return 2 * EARTH_RADIUS_MILES * asin(sqrt(a))
    }
}
