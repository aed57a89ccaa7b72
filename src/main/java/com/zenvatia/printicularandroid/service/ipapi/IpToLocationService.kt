/*
 * Gets a location for the requesting network address through BaseCronetService.executeCall and
 * returns the decoded IpToLocation. A failed call throws an exception, and a missing body gives
 * null.
 */
package com.zenvatia.printicularandroid.service.ipapi

import com.github.jasminb.jsonapi.JSONAPIDocument
import com.github.jasminb.jsonapi.ResourceConverter
import com.galvaren.printicularsdk.api.service.BaseCronetService
import com.galvaren.printicularsdk.api.service.CronetServiceGenerator
import com.galvaren.printicularsdk.extensions.createSdkError
import java.util.concurrent.Executor
import org.chromium.net.CronetEngine

class IpToLocationService(
    cronetEngine: CronetEngine,
    private val baseUrl: String,
    executor: Executor,
    private val converter: ResourceConverter
): BaseCronetService(cronetEngine, executor), IpToLocationInterface {

    override suspend fun location(): IpToLocation? {
        // GET on baseUrl + "/json"; the body is plain JSON, wrapped in a JSON:API document.
        val response = executeCall<Unit, JSONAPIDocument<IpToLocation>>(baseUrl, "/json", "GET") { it: ByteArray ->
            JSONAPIDocument(CronetServiceGenerator.objectMapper.readValue(it, IpToLocation::class.java))
        }

        // createSdkError builds the exception from the failed response, so callers get a throw
        // instead of a null result.
        if (!response.isSuccessful) {
            throw createSdkError(response)
        }

        val body: JSONAPIDocument<IpToLocation>? = response.body

        // The ?. returns null when the response has no body, and get() takes the parsed
        // IpToLocation out of the document.
        return body?.get()
    }
}
