/*
 * Sends HTTP requests through a Cronet engine and turns its callback-driven reply into a suspend
 * result. executeRequest is the shared core. It builds the UrlRequest with common headers and
 * optional auth headers, buffers the response body in memory, and resumes the coroutine on success
 * or failure, all within a timeout. executeCall sits on top of it for JSON:API calls: it composes
 * the URL and default headers, serializes the body, logs the exchange and deserializes the reply
 * into a typed CronetResponse. Request callbacks and upload reads both run on the executor given
 * to the constructor.
 */
package com.galvaren.printicularsdk.api.service

import android.net.Uri

import com.github.jasminb.jsonapi.exceptions.ResourceParseException
import com.galvaren.printicularsdk.api.CronetResponse

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

import org.chromium.net.CronetEngine
import org.chromium.net.CronetException
import org.chromium.net.UploadDataProvider
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo
import org.chromium.net.apihelpers.UploadDataProviders

import timber.log.Timber

abstract class BaseCronetService(
    private val cronetEngine: CronetEngine,
    private val executor: Executor,
    private val authHelper: AuthenticationHelper? = null,
    private val userAgentHelper: UserAgentHelper? = null,
    private val acceptLanguageHelper: AcceptLanguageHelper = AcceptLanguageHelper()
) {
    /**
     * Returns the status, headers and raw bytes even when parsing fails, so callers must check
     * both statusCode and the parsed value rather than relying on a non-null result.
     */
    protected suspend fun <Req, Res : Any> executeCall(
        baseUrl: String,
        path: String,
        method: String,
        requestBody: Req? = null,
        queries: Map<String, String> = emptyMap(),
        headers: Map<String, String>? = emptyMap(),
        serialize: (Req?) -> ByteArray? = { null },
        deserialize: (ByteArray) -> Res
    ): CronetResponse<Res?> {
        val urlString = if (path.startsWith("http://") || path.startsWith("https://")) {
            path
        } else {
            baseUrl + path
        }
        val uriBuilder = Uri.parse(urlString).buildUpon()
        // appendQueryParameter encodes each key and value, so callers pass them unescaped.
        queries.forEach { uriBuilder.appendQueryParameter(it.key, it.value) }
        val requestUrl = uriBuilder.build().toString()

        val postDataBytes = serialize(requestBody)
        // Caller headers are added last, so a caller entry named Content-Type or Accept replaces
        // the JSON:API default.
        val requestHeadersMap = buildMap {
            put("Content-Type", "application/vnd.api+json")
            put("Accept", "application/vnd.api+json")
            putAll(headers ?: emptyMap())
        }

        val response = executeRequest(
            url = requestUrl,
            method = method,
            body = postDataBytes,
            headers = requestHeadersMap
        )
        // These strings are built only for the log, and a body that can't be converted is
        // described instead of failing the call.
        val requestBodyDescription = if (postDataBytes != null) {
            try { String(postDataBytes, Charsets.UTF_8) } catch (e: Exception) { "Error converting request body to string: ${e.message}" }
        } else { "NONE" }
        var responseBodyForLogging = "NONE"
        try {
            response.rawBody?.let { bodyBytes ->
                responseBodyForLogging = String(bodyBytes, Charsets.UTF_8)
            }
        } catch (e: Exception) {
            responseBodyForLogging = "Error converting response body to string: ${e.message}"
        }
        val formattedHeaders = requestHeadersMap.entries.joinToString("\n    - ", "\n    - ")
        HttpLogger.logNetworkCall(urlString, method, formattedHeaders, requestBodyDescription, responseBodyForLogging, response)

        // parsedData becomes null when the body is absent or empty, or when deserialize throws
        // anything. The error is logged and the call still returns normally.
        val parsedData: Res? = response.rawBody?.let { bodyBytes ->
            if (bodyBytes.isNotEmpty()) {
                try {
                    deserialize(bodyBytes)
                } catch (e: ResourceParseException) {
                    Timber.e(e, "Resource parse exception during JSON Parsing failed for $requestUrl")
                    null
                } catch (e: Exception) {
                    Timber.e(e, "Unexpected error during JSON Parsing failed for $requestUrl")
                    null
                }
            } else {
                null
            }
        }

        return CronetResponse(
            response.statusCode,
            response.statusMessage,
            response.headers,
            response.rawBody,
            parsedData
        )
    }

    protected suspend fun executeRequest(
        url: String,
        method: String,
        body: ByteArray? = null,
        headers: Map<String, String>? = null,
        provider: UploadDataProvider? = null,
        withAuth: Boolean = true,
        timeoutMinutes: Long = 2
    ): CronetResponse<Any?> {
        // When the timeout fires it cancels the inner suspension, which runs the
        // invokeOnCancellation handler below and cancels the Cronet request.
        return withTimeout(timeoutMinutes.toDuration(DurationUnit.MINUTES)) {
            suspendCancellableCoroutine<CronetResponse<Any?>> { continuation ->
                // Collects the response body and resumes the coroutine once the request finishes
                val callback = object : UrlRequest.Callback() {
                    // Created per call together with the callback, so each request accumulates its
                    // own body across successive reads.
                    private val responseBody = ByteArrayOutputStream()

                    override fun onRedirectReceived(request: UrlRequest, info: UrlResponseInfo, newLocationUrl: String) {
                        request.followRedirect()
                    }

                    override fun onResponseStarted(request: UrlRequest, info: UrlResponseInfo) {
                        // Cronet requires a direct ByteBuffer. Reading in 16 KiB chunks means a 40
                        // KiB body arrives over three onReadCompleted calls.
                        request.read(ByteBuffer.allocateDirect(16 * 1024))
                    }

                    override fun onReadCompleted(request: UrlRequest, info: UrlResponseInfo, byteBuffer: ByteBuffer) {
                        // flip exposes the bytes just written for copying, and clear resets the
                        // same buffer so it can be reused for the next read.
                        byteBuffer.flip()
                        val chunk = ByteArray(byteBuffer.remaining())
                        byteBuffer.get(chunk)
                        responseBody.write(chunk)
                        byteBuffer.clear()
                        request.read(byteBuffer)
                    }

                    override fun onSucceeded(request: UrlRequest, info: UrlResponseInfo) {
                        // The isActive check prevents resuming a continuation that a timeout or
                        // the caller has already cancelled.
                        if (continuation.isActive) {
                            continuation.resume(
                                CronetResponse(
                                    info.httpStatusCode,
                                    info.httpStatusText,
                                    info.allHeaders,
                                    responseBody.toByteArray()
                                )
                            )
                        }
                    }

                    override fun onFailed(request: UrlRequest, info: UrlResponseInfo?, error: CronetException) {
                        if (continuation.isActive) {
                            continuation.resumeWithException(error)
                        }
                    }

                    override fun onCanceled(request: UrlRequest, info: UrlResponseInfo?) {
                    }
                }

                val requestBuilder = cronetEngine.newUrlRequestBuilder(url, callback, executor)

                requestBuilder.setHttpMethod(method)
                userAgentHelper?.attachHeader(requestBuilder)
                acceptLanguageHelper.attachHeader(requestBuilder)
                if (withAuth) authHelper?.attachHeaders(url, requestBuilder)
                headers?.forEach { (key, value) ->
                    requestBuilder.addHeader(key, value)
                }
                // An explicit provider takes precedence over body. With neither one, no upload
                // data is attached and the request is sent without a body.
                val actualProvider = provider ?: body?.let { UploadDataProviders.create(it) }
                actualProvider?.let { uploadProvider ->
                    requestBuilder.setUploadDataProvider(uploadProvider, executor)
                }

                val request = requestBuilder.build()
                // Registered before start so that a cancellation arriving at any point also stops
                // the network request.
                continuation.invokeOnCancellation { request.cancel() }
                request.start()
            }
        }
    }
}
