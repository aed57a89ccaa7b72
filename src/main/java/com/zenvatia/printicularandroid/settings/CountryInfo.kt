package com.zenvatia.printicularandroid.settings

import androidx.annotation.StringRes
import com.zenvatia.printicularandroid.R

/**
 * A country: its ISO code, the slug the backend knows it by, its name, the map position and zoom
 * that show it, and the unit distances are given in. Countries that include sub-countries send the
 * device's own country code instead of theirs.
 */
enum class CountryInfo(
    val countryCode: String,
    val slug: String,
    @StringRes val countryStringId: Int,
    val latitude: Double,
    val longitude: Double,
    val zoom: Float,
    val distanceUnit: DistanceUnit,
    val isIncludeSubCountries: Boolean = false
) {
    US("US", "us", R.string.country_us, 39.8283, -98.5795, 4f, DistanceUnit.MILES),
    CA("CA", "ca", R.string.country_ca, 56.1304, -106.3468, 3f, DistanceUnit.KILOMETERS),
    ZA("ZA", "za", R.string.country_za, -30.5595, 22.9375, 5f, DistanceUnit.KILOMETERS);

    enum class DistanceUnit {
        MILES,
        KILOMETERS
    }
}
