/*
 * Performs the geocoding lookups as GET requests to the geocode JSON path on baseUrl through the
 * Cronet-based service, passing the search text and the key as query parameters. Each response
 * body is parsed as a plain GeoResult with the SDK's shared object mapper and then wrapped in a
 * JSONAPIDocument to fit executeCall's result type. An unsuccessful response is thrown as an SDK
 * error rather than returned.
 */
package com.zenvatia.printicularandroid.service.webgeocoding

import com.github.jasminb.jsonapi.JSONAPIDocument
import com.github.jasminb.jsonapi.ResourceConverter
import com.galvaren.printicularsdk.api.service.BaseCronetService
import com.galvaren.printicularsdk.api.service.CronetServiceGenerator
import com.galvaren.printicularsdk.extensions.createSdkError
import org.chromium.net.CronetEngine
import java.util.concurrent.Executor

class WebGeocodingService constructor(
    cronetEngine: CronetEngine,
    private val baseUrl: String,
    executor: Executor,
    private val converter: ResourceConverter
) : BaseCronetService(cronetEngine, executor), WebGeocodingInterface {

    override suspend fun searchAddress(
        address: String?,
        googleApiKey: String?
    ): GeoResult? {
        // A null address or key is sent as an empty query value instead of being omitted.
        val response = executeCall<Unit, JSONAPIDocument<GeoResult>>(
            baseUrl = baseUrl,
            path = "/maps/api/geocode/json",
            method = "GET",
            queries = mapOf("address" to address.orEmpty(), "key" to googleApiKey.orEmpty()),
            deserialize = { responseBody ->
                JSONAPIDocument(CronetServiceGenerator.objectMapper.readValue(responseBody, GeoResult::class.java))
            }
        )
        if (response.isSuccessful) {
            // Returns null when a successful response carries no body.
            return response.body?.get()
        } else {
            // Callers must catch this error, because a failed lookup never returns null.
            throw response.createSdkError()
        }
    }

    override suspend fun searchPostalCode(
        components: String?,
        googleApiKey: String?
    ): GeoResult? {
        // Same request as searchAddress, with the search text sent under "components" instead of
        // "address".
        val response = executeCall<Unit, JSONAPIDocument<GeoResult>>(
            baseUrl = baseUrl,
            path = "/maps/api/geocode/json",
            method = "GET",
            queries = mapOf("components" to components.orEmpty(), "key" to googleApiKey.orEmpty()),
            deserialize = { responseBody ->
                JSONAPIDocument(CronetServiceGenerator.objectMapper.readValue(responseBody, GeoResult::class.java))
            }
        )
        if (response.isSuccessful) {
            return response.body?.get()
        } else {
            throw response.createSdkError()
        }
    }
}
