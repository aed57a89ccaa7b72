package com.zenvatia.printicularandroid.service.ipapi

import com.galvaren.printicularsdk.api.service.CronetServiceGenerator
import com.github.jasminb.jsonapi.ResourceConverter
import java.util.concurrent.Executors
import org.chromium.net.CronetEngine

/**
 * Builds the client of the IP geolocation service on the given Cronet engine.
 */
object IpToLocationServiceGenerator {
    private const val BASE_URL = "https://freeipapi.com/api"

    private val executor = Executors.newCachedThreadPool()

    fun getService(cronetEngine: CronetEngine): IpToLocationService =
        IpToLocationService(cronetEngine, BASE_URL, executor, ResourceConverter(CronetServiceGenerator.objectMapper))
}
