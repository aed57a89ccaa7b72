/*
 * Suspending geocoding lookups, by free-text address or by components, each returning a nullable
 * GeoResult.
 */
package com.zenvatia.printicularandroid.service.webgeocoding

interface WebGeocodingInterface {

    suspend fun searchAddress(
        address: String?,
        googleApiKey: String?
    ): GeoResult?

    suspend fun searchPostalCode(
        components: String?,
        googleApiKey: String?
    ): GeoResult?
}
