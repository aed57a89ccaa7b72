package com.galvaren.printicularsdk.api.service

import com.galvaren.printicularsdk.api.CronetResponse
import timber.log.Timber

/**
 * Writes one request/answer exchange to the log through Timber under the tag "HttpLogger": a
 * successful answer at info level, any other status at error level.
 */
object HttpLogger {
    private const val TAG = "HttpLogger"

    fun logNetworkCall(
        url: String,
        method: String,
        headers: String,
        requestBody: String?,
        responseBody: String,
        response: CronetResponse<*>
    ) {
        val message = "--> $method $url\n  Headers:$headers\n  Body: ${requestBody ?: "NONE"}\n" +
            "<-- ${response.statusCode} ${response.statusMessage} $url\n  Body: $responseBody"
        if (response.isSuccessful) {
            Timber.tag(TAG).i(message)
        } else {
            Timber.tag(TAG).e(message)
        }
    }
}
