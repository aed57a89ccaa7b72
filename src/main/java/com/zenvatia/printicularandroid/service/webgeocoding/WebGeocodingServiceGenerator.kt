/*
 * Each getService call builds a new WebGeocodingService on the given engine. All of them share one
 * cached thread pool, which reuses idle threads and creates new ones as needed, and a
 * ResourceConverter over CronetServiceGenerator's object mapper.
 */
package com.zenvatia.printicularandroid.service.webgeocoding

import com.galvaren.printicularsdk.api.service.CronetServiceGenerator
import com.github.jasminb.jsonapi.ResourceConverter
import java.util.concurrent.Executors
import org.chromium.net.CronetEngine

/**
 * Builds the client of Google's geocoding service on the given Cronet engine.
 */
object WebGeocodingServiceGenerator {
    private const val BASE_URL = "https://maps.googleapis.com"

    private val executor = Executors.newCachedThreadPool()

    fun getService(cronetEngine: CronetEngine): WebGeocodingService =
        WebGeocodingService(cronetEngine, BASE_URL, executor, ResourceConverter(CronetServiceGenerator.objectMapper))
}
